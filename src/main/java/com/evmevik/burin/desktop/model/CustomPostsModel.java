package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.CustomPost;
import com.evmevik.burin.core.CustomPosts;
import com.evmevik.burin.core.PostProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/// The observable set of custom post processors, stored in synced prefs under "post." and kept installed.
public final class CustomPostsModel {
    private final SyncedPrefsModel prefs;
    private final Executor ui;

    private List<CustomPost> posts = List.of();

    /// Runs after every reload of the set.
    public Runnable didChange;

    public CustomPostsModel(SyncedPrefsModel prefs, Executor ui) {
        this.prefs = prefs;
        this.ui = ui;
        // Loads at construction so posts is filled before start attaches the listener.
        reload();
    }

    public void start() {
        // Chains onto any earlier listener; only a change under "post." triggers a reload, on the UI executor.
        Consumer<Set<String>> earlier = prefs.prefs.onChange;
        prefs.prefs.onChange = keys -> {
            if (earlier != null) {
                earlier.accept(keys);
            }
            if (keys.stream().anyMatch(k -> k.startsWith("post."))) {
                // Change events can come from any thread, so the reload goes to the UI executor.
                ui.execute(this::reload);
            }
        };
        reload();
    }

    public List<CustomPost> posts() { return posts; }

    public void reload() {
        List<CustomPost> now = CustomPosts.decode(prefs.prefs.entries("post."));
        // Every reload installs the decoded set, so whatever is installed follows what is stored.
        CustomPosts.install(now);
        posts = List.copyOf(now);
        if (didChange != null) {
            didChange.run();
        }
    }

    public CustomPost post(String id) {
        for (CustomPost p : posts) {
            // Callers get a copy, so editing the result does not touch the stored list.
            if (p.id.equals(id)) return p.copy();
        }
        return null;
    }

    /**
     * Caps the set at 50 posts; add refuses beyond that.
     */
    public boolean canAdd() { return posts.size() < 50; }

    /// Stores a cleaned copy of the post unless it has problems. An unchanged post is not rewritten. Returns the
    /// problems, empty on success.
    public List<String> save(CustomPost post) {
        CustomPost p = post.cleaned();
        List<String> problems = p.problems();
        if (!problems.isEmpty()) return problems;
        // Compared after cleaning, so a post that only differs in what cleaning removes is not
        // written again.
        if (p.equals(post(p.id))) return List.of();
        prefs.setJSON(p.jsonText(), p.prefKey());
        reload();
        return List.of();
    }

    /// Inserts a post, renaming it away from its siblings (and the built-in names) so a fresh draft is never rejected
    /// for being called what it is called. Returns what was stored, null when the list is full or saving failed.
    public CustomPost add(CustomPost post) {
        if (!canAdd()) {
            return null;
        }
        CustomPost p = post.copy();
        p.name = uniqueName(p.name, p.id);
        // Returns the stored copy read back after reload, not the caller's object.
        return save(p).isEmpty() ? post(p.id) : null;
    }

    public void delete(String id) {
        prefs.setJSON(null, "post." + id);
        reload();
    }

    public String uniqueName(String name, String id) {
        Set<String> taken = new HashSet<>();
        for (CustomPost p : posts) {
            // The post's own current name is left out, so renaming it to itself is allowed.
            if (!p.id.equals(id)) taken.add(p.name.toLowerCase(Locale.ROOT));
        }
        List<PostProcessor> builtins = new ArrayList<>(PostProcessor.builtins);
        builtins.addAll(PostProcessor.controllerPosts());
        for (PostProcessor b : builtins) {
            taken.add(b.name.toLowerCase(Locale.ROOT));
            if (b.custom != null) taken.add(b.custom.name.toLowerCase(Locale.ROOT));
        }
        if (!taken.contains(name.toLowerCase(Locale.ROOT))) {
            return name;
        }
        // Suffixes start at 2 and compare without case: with "Mill" and "mill 2" taken, "Mill"
        // becomes "Mill 3".
        int n = 2;
        while (taken.contains((name + " " + n).toLowerCase(Locale.ROOT))) n++;
        return name + " " + n;
    }
}
