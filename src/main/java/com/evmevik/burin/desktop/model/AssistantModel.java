/*
 * Runs the design assistant chat and keeps its panel settings. send builds a request from the
 * project scene, an optional snapshot and the conversation, then starts a daemon worker. On that
 * worker, runTurn streams the reply and finish decodes its tool calls, generates artwork in a
 * small thread pool and reliefs one by one, and may ask the model once more to record toolpaths or
 * to redraw failed artwork. It then waits while apply commits every edit to a project copy as one
 * undoable change on the UI thread. A reply ending in tool calls continues for up to two more
 * rounds. The worker touches transcript items only through post and onUI, and suggestions and
 * intent groups later become toolpath drafts that open for review one at a time.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.GroupAnnotation;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.assistant.AssistantCommand;
import com.evmevik.burin.core.assistant.AssistantContext;
import com.evmevik.burin.core.assistant.AssistantConversation;
import com.evmevik.burin.core.assistant.AssistantDecoder;
import com.evmevik.burin.core.assistant.AssistantGeometry;
import com.evmevik.burin.core.assistant.AssistantIntent;
import com.evmevik.burin.core.assistant.AssistantReply;
import com.evmevik.burin.core.assistant.AssistantScene;
import com.evmevik.burin.core.assistant.AssistantToolpathCheck;
import com.evmevik.burin.core.assistant.SceneGroup;
import com.evmevik.burin.core.catalog.VectorThumbnail;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ChatError;
import com.evmevik.burin.core.extensions.ChatMessage;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.core.extensions.ChatRequest;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.evmevik.burin.core.extensions.ToolCall;
import com.evmevik.burin.core.extensions.ToolSchema;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.Relief3DDetailStrategy;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.desktop.assistant.ChatAttachmentLoader;
import com.evmevik.burin.desktop.assistant.ReliefGeneration;
import com.evmevik.burin.desktop.platform.Preferences;
import com.evmevik.burin.plugin.texture.TexturePattern;
import com.evmevik.burin.plugin.texture.TextureStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * State and logic behind the design assistant chat: the visible transcript, the multi-turn
 * conversation, and applying the model's tool calls to the project. Replies stream on a worker
 * thread; UI edits are marshalled back through the app's UI executor.
 */
public final class AssistantModel {

    /** A machining suggestion from a reply: the model's toolpath call plus the groups it resolved to. */
    public record Suggestion(AssistantCommand.SuggestToolpath suggestion, List<UUID> groups) {}

    /** A group annotation with a machining intent, together with the paths in that group. */
    public record IntentGroup(GroupAnnotation annotation, List<UUID> pathIDs) {}

    /**
     * Generates the vector paths for one artwork request. Runs on a worker; reports its current stage
     * through the consumer.
     */
    @FunctionalInterface
    public interface ArtworkRunner {
        /**
         * runArtwork stores the result by the request's index. A null result becomes an empty
         * list, and any Throwable becomes that request's failure reason instead of escaping the
         * worker.
         */
        List<VectorPath> run(AssistantCommand.Artwork request, AssistantContext context,
                Consumer<String> progress);
    }

    /**
     * Generates a depth map ({@link AssistantReliefResult}) for one relief request. Runs on a worker;
     * reports its current stage through {@code progress}.
     */
    @FunctionalInterface
    public interface ReliefRunner {
        /**
         * An exception here becomes this relief's failure note. An ImageGenerationError for HTTP
         * 401, 402 or 403, or a missing key, also fails every later relief in the same round
         * without calling the runner again.
         */
        AssistantReliefResult run(AssistantCommand.Relief request,
                java.util.List<ChatAttachment> attachments,
                java.util.function.Consumer<String> progress);
    }

    /** Captions for the creative-license menu item. */
    public static final String creativeOn =
            "The assistant may add borders, patterns, text and decorative elements to finish the design.";
    public static final String creativeOff =
            "The assistant adds only what you ask for — no extra borders, text or decoration.";

    /** How many follow-up rounds a reply that ends in tool calls may continue for. */
    public static final int maxContinuationRounds = 2;

    /** The note given to a group made from vectors that were all selected. */
    public static final String selectionGroupNote = "the selected vectors";

    /** The note given to a group made from vectors named for a toolpath. */
    public static final String namedGroupNote = "the vectors named for the toolpath";

    /** The visible transcript. */
    private final List<AssistantChatItem> items = new ArrayList<>();

    /** One running turn: its cancellation flag, its worker thread and the attachments sent with it. */
    private static final class Turn {
        /**
         * Set by cancel() and polled by the worker between stages; volatile so the worker sees it
         * without locking. Nothing clears it, because each send makes a fresh Turn.
         */
        volatile boolean canceled;
        // The worker streaming this turn, so cancel() can interrupt a blocked call.
        volatile Thread thread;
        // The attachments sent with this turn's message.
        java.util.List<ChatAttachment> attachments = java.util.List.of();
    }

    /**
     * Volatile because the worker's final task writes it while other threads read it. send sets it
     * true, and only that final posted task sets it false, so a second send is refused until the
     * first turn's outcome has been shown.
     */
    private volatile boolean isRunning = false;

    /** Whether the model may add decorative elements on its own. */
    private boolean creativeLicense;

    /** Whether a picture of the material is sent with each request. */
    private boolean includeCanvas;

    /** Whether the first-run notice was accepted. */
    private boolean noticeAccepted;

    /** The token usage of the most recent reply, if reported. */
    private AssistantReply.Usage lastUsage;

    /** The groups the last reply created, so "that" resolves for the next request. */
    private List<UUID> lastGroupIDs = new java.util.ArrayList<>();

    /** The conversation history sent with each request. */
    private AssistantConversation conversation = new AssistantConversation();

    /** Attachments waiting for the next send. */
    private List<ChatAttachment> pendingAttachments = new java.util.ArrayList<>();

    /** Attachments that failed to load or were refused. */
    private List<AttachmentIssue> attachmentIssues = new java.util.ArrayList<>();

    /**
     * The owning app. While it is null, send, post, provider and most queries return early, so
     * worker results posted in that state are dropped.
     */
    public AppModel app;

    /** Artwork generation; null makes artwork requests fail with a note. */
    public volatile ArtworkRunner artwork;

    /** Relief generation; null makes relief requests fail with a note. */
    public volatile ReliefRunner relief;

    /** How many artwork requests run at once. */
    public volatile int artworkConcurrency = 2;

    /** Ask the model to draw failed artwork as vector shapes instead. */
    public volatile boolean fallbackToVectors = false;

    /**
     * Preference store read once in the constructor and written by the setters; most setters skip
     * the write while hookActive is set.
     */
    private final Preferences defaults;
    /**
     * The most recently started turn, read by cancel() to reach its worker. The worker's final UI
     * task nulls it only if it still holds that same turn.
     */
    private Turn turn;

    /** Machining suggestions from all replies; toolpath drafts are built from them. */
    private final List<Suggestion> suggestions = new java.util.ArrayList<>();

    /** Toolpath drafts waiting to be presented for review one at a time. */
    private final List<com.evmevik.burin.core.ToolpathSpec> draftQueue = new java.util.ArrayList<>();

    /** Whether the transcript is collapsed, leaving just the composer. */
    private boolean messagesCollapsed;

    /** The transcript's share of its column in the split layout. */
    private double messagesFraction;

    /** Incremented for each focus request so the view can react to repeats. */
    private int focusRequests;

    /**
     * Preference keys for the floating panel: whether it floats, its frame stored as JSON, and
     * whether it is collapsed to a pill.
     */
    public static final String floatingKey = "assistant.floating";
    public static final String floatingFrameKey = "assistant.floatingFrame";
    public static final String floatingCollapsedKey = "floating.chat.collapsed";

    /** The floating chat window's last frame. */
    public record FloatingFrame(double x, double y, double width, double height) {}

    private boolean floating;
    private String draft = "";
    private FloatingFrame floatingFrame;

    /** Whether the floating chat is collapsed to a pill. */
    private boolean floatingCollapsed;

    /** Whether a reply finished while the floating chat was collapsed. */
    private boolean unread;

    /** Set by the self-check hooks to suppress preference writes. */
    private boolean hookActive;

    /** Overrides the configuration answer when set. */
    public Boolean configuredOverride;

    /**
     * Memo for isConfigured: the provider id it was computed for, the answer, and the
     * System.nanoTime reading at that moment. Nulling configuredFor forces the next call to
     * recompute.
     */
    private String configuredFor;
    private boolean configuredCache;
    private long configuredAt;

    /** Default share of the column for the transcript in the split layout. */
    public static final double defaultMessagesFraction = 0.4;

    /**
     * Restores persisted settings. A stored transcript share outside the open range 0.05–0.95
     * falls back to the default, so both 0.03 and 1.2 become 0.4. The floating frame comes back
     * through the store's JSON reader.
     */
    public AssistantModel(Preferences defaults) {
        this.defaults = defaults;
        this.creativeLicense = defaults.bool("assistant.creative", false);
        this.includeCanvas = defaults.bool("assistant.includeCanvas", true);
        this.noticeAccepted = defaults.bool("assistant.noticeAccepted", false);
        double frac = defaults.doubleValue("assistant.messagesFraction", defaultMessagesFraction);
        this.messagesFraction
                = frac > 0.05 && frac < 0.95 ? frac : defaultMessagesFraction;
        this.floating = defaults.bool(floatingKey, false);
        this.floatingFrame = defaults.json(floatingFrameKey, FloatingFrame.class);
        this.floatingCollapsed = defaults.bool(floatingCollapsedKey, false);
    }

    /**
     * A read-only view over the live transcript, so it reflects later additions without copying.
     */
    public List<AssistantChatItem> items() { return Collections.unmodifiableList(items); }
    public boolean isRunning() { return isRunning; }

    public boolean creativeLicense() { return creativeLicense; }
    /**
     * Persisted unless a self-check set hookActive. makeContext reads the flag, so the change
     * applies from the next send.
     */
    public void setCreativeLicense(boolean v) {
        creativeLicense = v;
        if (!hookActive) defaults.set("assistant.creative", v);
        changed();
    }

    public boolean includeCanvas() { return includeCanvas; }
    /**
     * Only affects providers that take images: send attaches a snapshot only when this flag and
     * provider.supportsImages() are both true.
     */
    public void setIncludeCanvas(boolean v) {
        includeCanvas = v;
        if (!hookActive) defaults.set("assistant.includeCanvas", v);
        changed();
    }

    public boolean noticeAccepted() { return noticeAccepted; }

    public void setNoticeAccepted(boolean v) {
        noticeAccepted = v;
        // Stored for later runs unless hookActive is set; the view is refreshed either way.
        if (!hookActive) defaults.set("assistant.noticeAccepted", v);
        changed();
    }

    /** Self-check: stop writing preferences from here on. */
    public void stopSavingForCheck() { hookActive = true; }

    /** Self-check: set the acceptance without persisting it. */
    public void setNoticeForCheck(boolean accepted) {
        // Sets hookActive before changing the flag. From then on this and every later setter stop
        // writing preferences, and no code in this class clears it again.
        hookActive = true;
        noticeAccepted = accepted;
        changed();
    }

    public AssistantReply.Usage lastUsage() { return lastUsage; }

    public boolean messagesCollapsed() { return messagesCollapsed; }
    public void setMessagesCollapsed(boolean v) {
        // Returns early when the value is unchanged, so repeated clicks cause no refresh. It is
        // not persisted, and send sets it back to false so a new reply is visible.
        if (messagesCollapsed == v) return;
        messagesCollapsed = v;
        changed();
    }

    public double messagesFraction() { return messagesFraction; }
    public void setMessagesFraction(double f) {
        // Values outside 0.05–0.95 are ignored. A drag from 0.400 to 0.405 is also dropped as too
        // small, while 0.400 to 0.42 is stored.
        if (!(f > 0.05 && f < 0.95)) return;
        if (Math.abs(f - messagesFraction) < 0.01) return;   // no prefs write for tiny drags
        messagesFraction = f;
        defaults.set("assistant.messagesFraction", f);
    }

    public boolean floating() { return floating; }
    public void setFloating(boolean v) {
        // Unchanged values cause neither a preference write nor a refresh.
        if (floating == v) return;
        floating = v;
        if (!hookActive) defaults.set(floatingKey, v);
        changed();
    }

    /** Self-check: toggle floating without persisting it. */
    public void setFloatingForCheck(boolean v) {
        // Turns on hookActive for the rest of the session, then goes through the normal setter so
        // the view reacts exactly as it would to a user toggle.
        hookActive = true;
        setFloating(v);
    }

    public boolean floatingCollapsed() { return floatingCollapsed; }

    public void setFloatingCollapsed(boolean v) {
        // Expanding always clears the unread mark, even when the panel was already expanded. The
        // early return for an unchanged value still refreshes, so the cleared mark reaches the
        // view.
        if (!v) unread = false;
        if (floatingCollapsed == v) { changed(); return; }
        floatingCollapsed = v;
        if (!hookActive) defaults.set(floatingCollapsedKey, v);
        changed();
    }

    /** Self-check: collapse or expand without persisting it. */
    public void setFloatingCollapsedForCheck(boolean v) {
        hookActive = true;
        setFloatingCollapsed(v);
    }

    public boolean unread() { return unread; }

    /** The status word shown on the collapsed pill. */
    public String pillStatus() { return FloatingPanelCollapse.chatStatus(isRunning); }

    /** The composer's draft text. */
    public String draft() { return draft; }
    /**
     * Null becomes the empty string, so draft() never returns null.
     */
    public void setDraft(String s) { draft = s == null ? "" : s; }

    /** The floating window's last frame, or null if never stored. */
    public FloatingFrame floatingFrame() { return floatingFrame; }
    public void setFloatingFrame(FloatingFrame f) {
        // Ignores null and a frame equal to the stored one (records compare by their components),
        // so repeated identical window moves do not rewrite the preference.
        if (f == null || f.equals(floatingFrame)) return;
        floatingFrame = f;
        if (!hookActive) defaults.setJSON(floatingFrameKey, f);
    }

    public int focusRequests() { return focusRequests; }
    public void requestFocus() {
        focusRequests += 1;
        changed();
    }

    /**
     * Whether the current chat provider is usable: no provider or no app is false; a provider that
     * needs a key or endpoint needs a non-blank one.
     */
    public boolean isConfigured() {
        // An override set by self-checks wins over every other check.
        if (configuredOverride != null) return configuredOverride;
        ChatProvider p = provider();
        if (p == null || app == null) return false;
        // A provider that needs neither a key nor an endpoint is configured outright and never
        // touches the memo.
        if (!p.needsAPIKey() && !p.needsEndpoint()) return true;
        // Memoized for 2 s per provider.
        long now = System.nanoTime();
        // Reuses the last answer for the same provider id within two seconds of nanoTime; a
        // different provider or an older memo recomputes. Two calls 1.5 s apart for one provider
        // read the keychain only once.
        if (p.id().equals(configuredFor) && now - configuredAt < 2_000_000_000L) {
            return configuredCache;
        }
        boolean ok = true;
        if (p.needsAPIKey()) {
            // The key is read through the keychain account the provider names. Any
            // RuntimeException counts as configured, which leaves a key problem to surface later
            // through send's error note.
            try { ok = !app.ai.apiKey(p.keychainAccount()).strip().isEmpty(); }
            catch (RuntimeException e) { ok = true; }   // a failed key read does not block the panel
        }
        // The endpoint is checked only when the key check passed, so a missing key decides the
        // answer on its own.
        if (ok && p.needsEndpoint()) ok = !app.ai.endpoint(p).strip().isEmpty();
        configuredFor = p.id();
        configuredCache = ok;
        configuredAt = now;
        return ok;
    }

    /** Drops the memoized configuration answer. */
    public void configurationChanged() { configuredFor = null; }

    /** The token usage line for the menu, or null if none was reported. */
    public String usageLine() {
        AssistantReply.Usage u = lastUsage;
        // Null when the last reply reported no usage, which chatMenu treats as no usage row.
        return u != null ? "Last reply: " + u.input() + " tokens in, " + u.output() + " out" : null;
    }

    /** The chat's menu items. */
    public List<LayersPanelMenuItem> chatMenu() {
        // The running flag and provider are captured once, so every item in this menu is built
        // from the same state.
        boolean running = isRunning;
        ChatProvider current = provider();
        List<LayersPanelMenuItem> providers = new java.util.ArrayList<>();
        if (app != null) {
            // One checked entry per installed provider. Choosing one stores its id and drops the
            // configuration memo, so the panel rechecks the new provider's key and endpoint.
            for (ChatProvider p : app.plugins.chatProviderList()) {
                String id = p.id();
                providers.add(LayersPanelMenuItem.action("provider:" + id, p.name(), "",
                        () -> {
                    // The action runs later, so it checks app again instead of relying on the
                    // earlier null test.
                    if (app == null) return;
                    app.ai.setChatProviderID(id);
                    configurationChanged();
                    changed();
                }).checked(current != null && current.id().equals(id))
                  .enabled(!running));
            }
        }
        List<LayersPanelMenuItem> out = new java.util.ArrayList<>();
        // Disabled on an empty transcript; its action is clear(), which also cancels a running
        // turn.
        out.add(LayersPanelMenuItem.action("newConversation", "New Conversation", "", this::clear)
                .enabled(!items.isEmpty()));
        // The parent item has a no-op action. It is disabled while a turn runs or when no provider
        // is installed.
        out.add(LayersPanelMenuItem.action("provider", "Provider", "", () -> {})
                .withChildren(providers).enabled(!running && !providers.isEmpty()));
        out.add(LayersPanelMenuItem.action("creativeLicense", "Creative License",
                creativeLicense ? creativeOn : creativeOff,
                        () -> setCreativeLicense(!creativeLicense))
                .checked(creativeLicense).enabled(!running));
        // Enabled only when the current provider takes images, the same test send applies before
        // making a snapshot.
        out.add(LayersPanelMenuItem.action("includeCanvas", "Send a Picture of the Material", "",
                        () -> setIncludeCanvas(!includeCanvas))
                .checked(includeCanvas)
                .enabled(current != null && current.supportsImages()));
        out.add(LayersPanelMenuItem.divider("d1"));
        out.add(LayersPanelMenuItem.action("float",
                floating ? "Dock Chat" : "Float Chat",
                floating ? "Put the chat back under the design tools" : "Open the chat in its own floating panel",
                () -> setFloating(!floating)));
        out.add(LayersPanelMenuItem.action("aiSettings", "AI Settings\u2026", "", this::openSettings));
        String usage = usageLine();
        // The usage row is informational: it has a no-op action, is disabled, and is left out when
        // usageLine() returns null.
        if (usage != null) out.add(LayersPanelMenuItem.action("usage", usage, "", () -> {}).enabled(false));
        return out;
    }

    /** Opens Settings on the assistant tab. */
    public void openSettings() {
        // Opening settings also drops the configuration memo, so a key entered there is seen by
        // the next isConfigured call.
        if (app == null) return;
        app.showSettings = true;
        app.settingsTab = "assistant";
        configurationChanged();
        app.changed();
    }

    public List<UUID> lastGroupIDs() { return Collections.unmodifiableList(lastGroupIDs); }

    public AssistantConversation conversation() { return conversation; }
    /**
     * Each view wraps the list held at call time. send and clear replace these lists rather than
     * clearing them, so an older view does not track the new list.
     */
    public List<ChatAttachment> pendingAttachments() { return Collections.unmodifiableList(pendingAttachments); }
    public List<AttachmentIssue> attachmentIssues() { return Collections.unmodifiableList(attachmentIssues); }

    public List<Suggestion> suggestions() { return Collections.unmodifiableList(suggestions); }

    /**
     * The single refresh hook; it does nothing while app is null.
     */
    private void changed() { if (app != null) app.changed(); }

    /** The selected chat provider, else the first installed one, else null. */
    public ChatProvider provider() {
        // When the stored id names no installed provider, the first installed one is used, so the
        // chat is not left without a provider.
        if (app == null) return null;
        ChatProvider p = app.plugins.chatProviders.provider(app.ai.chatProviderID());
        if (p != null) return p;
        List<ChatProvider> all = app.plugins.chatProviderList();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Cancels any running turn and starts a new conversation. */
    public void clear() {
        // Cancels first. The old worker's later posts find replies by id, so updates to the
        // removed reply have no effect, and isRunning stays true until that worker's final task
        // runs.
        cancel();
        items.clear();
        conversation.clear();
        lastUsage = null;
        lastGroupIDs = new java.util.ArrayList<>();
        pendingAttachments = new java.util.ArrayList<>();
        attachmentIssues = new java.util.ArrayList<>();
        changed();
    }

    /**
     * Adds loaded attachments and load failures to the pending lists.
     *
     * @param outcomes the loaded/failed reads, in load order
     */
    public void attach(List<ChatAttachmentLoader.Outcome> outcomes) {
        // ChatAttachmentLoader.merge fills both pending lists in place. Entries stay there until
        // send replaces the lists or removeAttachment drops one.
        ChatAttachmentLoader.merge(outcomes, pendingAttachments, attachmentIssues);
        changed();
    }

    public void removeAttachment(UUID id) {
        // One id removes both a loaded attachment and a load issue carrying that id.
        pendingAttachments.removeIf(a -> a.id().equals(id));
        attachmentIssues.removeIf(i -> i.id().equals(id));
        changed();
    }

    /** Cancels the running turn, interrupting its worker. */
    public void cancel() {
        // Does nothing when no turn has started. The flag is set before the interrupt, so a woken
        // worker takes its cancel path and marks the reply canceled instead of adding an error
        // note.
        Turn t = turn;
        if (t == null) return;
        t.canceled = true;
        if (t.thread != null) t.thread.interrupt();
    }

    /**
     * Sends a prompt with the pending attachments and streams the reply on a worker thread.
     *
     * @param rawPrompt the composer's text (trimmed here)
     */
    public void send(String rawPrompt) {
        // Copied first, so attachments added after this call are not part of this turn.
        List<ChatAttachment> attachments = java.util.List.copyOf(pendingAttachments);
        String trimmed = rawPrompt.strip();
        // An empty prompt is allowed when attachments exist: one file gives "Look at the attached
        // file." and two or more give the plural. A blank prompt with no attachments stops at the
        // next check.
        String prompt = (trimmed.isEmpty() && !attachments.isEmpty())
                ? (attachments.size() == 1 ? "Look at the attached file." : "Look at the attached files.")
                : trimmed;
        // Refuses while a turn runs. The local app keeps the rest of the method on one instance.
        if (app == null || isRunning || prompt.isEmpty()) return;
        AppModel app = this.app;
        ChatProvider provider = provider();
        // Without a provider only a note is added; the prompt is not shown and the pending
        // attachments stay for later.
        if (provider == null) {
            note("No AI chat provider is installed. Add one in Settings → AI.");
            changed();
            return;
        }

        ImageGeneratorConfig config;
        // A provider that needs a key fails here with a missing-key ChatError when its configured
        // key is blank. On any failure the prompt is still shown as a user item, followed by the
        // error text, and the pending attachments are kept for the next try.
        try {
            config = app.ai.config(provider);
            if (provider.needsAPIKey() && config.apiKey.strip().isEmpty()) {
                throw ChatError.missingAPIKey(provider.name());
            }
        } catch (RuntimeException error) {
            items.add(new AssistantChatItem(AssistantChatItem.Kind.user, prompt));
            note(message(error));
            changed();
            return;
        }

        // Context, scene groups, summary and snapshot are all built here before the worker starts,
        // so the whole turn works from this one picture of the project.
        AssistantContext context = makeContext();
        List<SceneGroup> groups = AssistantScene.groups(app.project(), app.selection());
        String scene = AssistantScene.summary(app.project(), app.selection(), groups);
        // Providers without image input get the text scene only.
        byte[] snapshot = (includeCanvas && provider.supportsImages()) ? makeSnapshot() : null;

        ChatRequest request = conversation.request(prompt, attachments, context, scene,
                snapshot, !groups.isEmpty(), 8192);
        // The user item gets one chip per attachment. Both pending lists are then replaced, so the
        // composer starts empty for the next message.
        AssistantChatItem userItem = new AssistantChatItem(AssistantChatItem.Kind.user, prompt);
        for (ChatAttachment a : attachments) userItem.attachments.add(AttachmentChip.of(a));
        items.add(userItem);
        pendingAttachments = new java.util.ArrayList<>();
        attachmentIssues = new java.util.ArrayList<>();

        // The reply placeholder starts empty and streaming. Its id is how every later update finds
        // it, because other items may be added or removed in between.
        AssistantChatItem replyItem = new AssistantChatItem(AssistantChatItem.Kind.assistant, "", true);
        items.add(replyItem);
        // Set before the worker starts, so any send in the meantime is refused. Expanding the
        // transcript lets the reply be seen as it streams.
        isRunning = true;
        lastUsage = null;
        messagesCollapsed = false;
        UUID replyID = replyItem.id;
        // The turn carries the attachments, so finish, apply and the relief runner can still reach
        // them after the pending list is replaced.
        Turn t = new Turn(); t.attachments = attachments; turn = t;
        Thread worker = new Thread(
                () -> runTurn(t, prompt, request, provider, config, context, groups, replyID),
                "Design Assistant");
        // A daemon thread does not keep the JVM alive on exit. The thread is stored before
        // start(), so cancel() can interrupt it from the first moment.
        worker.setDaemon(true);
        t.thread = worker;
        worker.start();
        changed();
    }

    /**
     * The background turn. Runs on a worker thread and marshals UI edits with {@link #post};
     * {@code finally} clears the running state on every path.
     */
    private void runTurn(Turn t, String prompt, ChatRequest request, ChatProvider provider,
                         ImageGeneratorConfig config, AssistantContext context,
                         List<SceneGroup> groups, UUID replyID) {
        try {
            // Each text callback replaces the reply item's text on the UI thread and keeps it
            // streaming. collect returns the whole reply with its tool calls and usage.
            AssistantReply reply = AssistantConversation.collect(
                    on -> provider.stream(request, config, on),
                    text -> post(() -> update(replyID, text, true)));
            // A cancel can arrive while the stream still returns normally. Checking the flag and
            // the interrupt here keeps a canceled turn from applying any commands.
            if (t.canceled || Thread.currentThread().isInterrupted()) throw new java.util.concurrent.CancellationException();
            finish(t, prompt, reply, context, groups, replyID, request, provider, config, new Chain());
        } catch (RuntimeException error) {
            // A cancel appends "(canceled)" to whatever text arrived. Any other error removes a
            // reply that never got text, or stops the streaming state on partial text, and then
            // adds a note with the error message.
            if (t.canceled || error instanceof java.util.concurrent.CancellationException) {
                post(() -> { canceled(replyID); });
            } else {
                String why = message(error);
                post(() -> {
                    if (text(replyID).isEmpty()) items.removeIf(i -> i.id.equals(replyID));
                    else update(replyID, text(replyID), false);
                    note("Sorry, I ran into a problem: " + why);
                });
            }
        } finally {
            // Runs on every path and is queued after the posts above, so isRunning goes false only
            // once the outcome is on screen. A turn that ends while the floating chat is collapsed
            // marks it unread.
            post(() -> {
                isRunning = false;
                if (turn == t) turn = null;
                if (floating && floatingCollapsed) unread = true;
                changed();
            });
        }
    }

    /** Runs {@code r} on the UI thread, then refreshes. */
    private void post(Runnable r) {
        // Reads app once; with no app the task is dropped. Every posted task is followed by a
        // refresh, so callers need not call changed() themselves.
        AppModel a = app;
        if (a == null) return;
        a.ui.execute(() -> { r.run(); changed(); });
    }

    /** Runs a getter on the UI thread and waits for its value. */
    private <T> T onUI(java.util.function.Supplier<T> s) {
        // Queues the supplier on the UI executor and blocks the calling worker until it has run.
        // RuntimeException and Error from the supplier are rethrown as themselves, and any other
        // Throwable is wrapped in IllegalStateException.
        java.util.concurrent.CompletableFuture<T> f = new java.util.concurrent.CompletableFuture<>();
        app.ui.execute(() -> {
            try { f.complete(s.get()); }
            catch (Throwable th) { f.completeExceptionally(th); }
            changed();
        });
        // Keeps waiting through interrupts and restores the flag afterwards.
        boolean interrupted = false;
        try {
            // An interrupt such as cancel() does not end the wait, so the worker never runs ahead
            // of a UI task that is still applying changes. The interrupt flag is restored in
            // finally, so later checks in finish still see it.
            for (;;) {
                try { return f.get(); }
                catch (InterruptedException e) { interrupted = true; }
                catch (java.util.concurrent.ExecutionException e) {
                    Throwable c = e.getCause();
                    if (c instanceof RuntimeException re) throw re;
                    if (c instanceof Error err) throw err;
                    throw new IllegalStateException(c);
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the empty string both for an empty reply and for an id no longer in the transcript,
     * for example after clear().
     */
    private String text(UUID id) {
        for (AssistantChatItem i : items) if (i.id.equals(id)) return i.text;
        return "";
    }

    /**
     * Does nothing when the id is gone, so a late post after clear() has no effect.
     */
    private void update(UUID id, String text, boolean streaming) {
        for (AssistantChatItem i : items) if (i.id.equals(id)) { i.text = text; i.streaming = streaming; return; }
    }

    /**
     * The marker goes on its own paragraph when text already streamed, so "Sure" becomes
     * "Sure\n\n(canceled)". When nothing arrived it stands alone.
     */
    private void canceled(UUID id) {
        for (AssistantChatItem i : items) if (i.id.equals(id)) {
            i.streaming = false;
            i.text = i.text + (i.text.isEmpty() ? "(canceled)" : "\n\n(canceled)");
            return;
        }
    }

    private void note(String text) { items.add(new AssistantChatItem(AssistantChatItem.Kind.note, text)); }

    /** Shows or updates a progress item. */
    private void progress(UUID id, String text) {
        // Reuses the item with this id if it is present; otherwise it appends a progress item with
        // exactly that id so progressUpdate calls can find it.
        for (AssistantChatItem i : items) if (i.id.equals(id)) { i.text = text; return; }
        items.add(new AssistantChatItem(id, AssistantChatItem.Kind.progress, text, false));
    }

    /** Updates a progress item if it is still shown. */
    private void progressUpdate(UUID id, String text) {
        // Unlike progress(), it never adds an item, so a stage report arriving after
        // removeProgress() does nothing.
        for (AssistantChatItem i : items) if (i.id.equals(id)) i.text = text;
    }

    /**
     * Removes every progress item regardless of id.
     */
    private void removeProgress() { items.removeIf(i -> i.kind == AssistantChatItem.Kind.progress); }

    static String message(Throwable e) {
        // Falls back to the exception's simple class name when there is no message, so notes never
        // read "null".
        String m = e.getMessage();
        return m != null ? m : e.getClass().getSimpleName();
    }

    /** The job, bits, fonts and limits the model is told about. */
    public AssistantContext makeContext() {
        // Without an app the model gets a default job with no bits or fonts. Otherwise it gets the
        // project's job, the representative bits for the material, the creative-license flag and
        // the installed candidate fonts.
        if (app == null) return new AssistantContext(new JobSetup());
        return new AssistantContext(app.project().job, representativeBits(app.toolsForMaterialOrAll()),
                creativeLicense, fonts(), 10.0, 6.0);
    }

    /**
     * A short list of distinct non-laser bits, smallest first: V-type bits, then end mills, then ball
     * noses, then anything else, up to 12.
     */
    public static List<Tool> representativeBits(List<Tool> tools) {
        // Bits are sorted by diameter once, then chosen in four passes over that order, each pass
        // adding only while the list is below its cap.
        List<Tool> out = new java.util.ArrayList<>();
        Set<String> seen = new HashSet<>();
        Consumer<Tool> add = bit -> {
            // Dedup key: type raw value, diameter times 100 passed through CFormat.rounded and
            // truncated to long, and the truncated angle. Two 6.35 V-bits with the same angle
            // share one key, so the second is dropped.
            String key = bit.type.rawValue + "|" + (long) CFormat.rounded(bit.diameter * 100.0) + "|" + (long) bit.angle;
            if (seen.add(key)) out.add(bit);
        };
        List<Tool> byDiameter = new java.util.ArrayList<>();
        // Laser tools are removed before sorting. List.sort is stable, so bits of equal diameter
        // keep their input order.
        for (Tool t : tools) if (!t.isLaser()) byDiameter.add(t);
        byDiameter.sort(Comparator.comparingDouble(bit -> bit.diameter));
        // The caps are running totals: V-type bits take at most 4 slots, end mills bring the list
        // to at most 8, ball noses to at most 10, and the last pass fills it with anything up to
        // 12.
        for (Tool t : byDiameter) {
            if ((t.type == ToolType.vBit || t.type == ToolType.engraving || t.type == ToolType.chamfer)
                    && out.size() < 4) add.accept(t);
        }
        for (Tool t : byDiameter) {
            if ((t.type == ToolType.endMill || t.type == ToolType.radiusedEndMill) && out.size() < 8) add.accept(t);
        }
        for (Tool t : byDiameter) {
            if ((t.type == ToolType.ballNose || t.type == ToolType.taperedBallNose) && out.size() < 10) add.accept(t);
        }
        // With 6 V-bits and 5 end mills, the passes keep the 4 smallest V-bits and 4 end mills,
        // and this pass adds the remaining 3 in diameter order, for 11 in total.
        for (Tool t : byDiameter) if (out.size() < 12) add.accept(t);
        return out;
    }

    public static final List<String> fontCandidates = List.of("Helvetica", "Helvetica Neue", "Georgia",
            "Futura", "Times New Roman", "Avenir Next", "Gill Sans", "Baskerville", "Didot", "Arial Rounded MT Bold",
            "Copperplate", "Chalkboard");

    /** The candidate fonts that are installed. */
    public static List<String> fonts() {
        // Candidates are tested in list order against the installed families, so the result keeps
        // fontCandidates' order and holds only exact-name matches.
        Set<String> available = new HashSet<>(TextGeometry.fontFamilies());
        List<String> out = new java.util.ArrayList<>();
        for (String f : fontCandidates) if (available.contains(f)) out.add(f);
        return out;
    }

    /** A picture of the material, or of a padded selection when it is large enough. */
    public byte[] makeSnapshot() {
        if (app == null) return null;
        // Defaults to the whole material rectangle. A selection wider and taller than 10 replaces
        // it, expanded by 10% of its longer side, so a 100 × 40 selection is expanded by 10.
        Rect2 frame = app.project().job.materialRect();
        Rect2 sel = app.selectionBounds();
        if (!sel.isEmpty() && sel.width() > 10.0 && sel.height() > 10.0) {
            frame = sel.expanded(Math.max(sel.width(), sel.height()) * 0.1);
        }
        // All project paths are drawn within that frame, with the selection passed along to the
        // thumbnail renderer.
        return VectorThumbnail.snapshot(app.project().paths, frame, app.selection(), 1024);
    }

    /** Accumulated state across the rounds a reply may continue for. */
    static final class Chain {
        /**
         * round is 0 for the first reply and grows by one per continuation. text is the reply text
         * shown so far, and changed records whether any earlier round edited the project.
         */
        int round = 0;
        String text = "";
        boolean changed = false;
        /** A call already recorded a machining operation this chain. */
        boolean recorded = false;
    }

    static String joined(String before, String after) {
        // Adds a blank line only when both sides have text: ("", "b") gives "b", ("a", "") gives
        // "a", and ("a", "b") gives "a\n\nb".
        return before.isEmpty() ? after : (after.isEmpty() ? before : before + "\n\n" + after);
    }

    /** A reference naming the current vector selection rather than a group. */
    private static boolean isSelectionRef(String ref) {
        // Case-insensitive and ignores surrounding spaces, so " Selected " counts while "the
        // selection" does not.
        String r = ref.strip().toLowerCase(java.util.Locale.ROOT);
        return r.equals("selection") || r.equals("selected");
    }

    /**
     * The failure text for a toolpath suggestion whose references resolve to no group, or null.
     */
    private static String unresolved(List<AssistantDecoder.Decoded> decoded, ToolCall call,
                                     java.util.function.Predicate<String> resolves) {
        // Finds the decoded entry for this call. Only a SuggestToolpath with no resolving
        // reference yields a failure text; any other command, or a call with no decoded entry,
        // yields null.
        for (AssistantDecoder.Decoded d : decoded) {
            if (!d.call().id().equals(call.id())) continue;
            if (d.command() instanceof AssistantCommand.SuggestToolpath s) {
                boolean live = s.refs().stream().anyMatch(resolves);
                if (!live) return "failed: no group “" + String.join(", ", s.refs()) + "”";
            }
            return null;
        }
        return null;
    }

    /**
     * A follow-up request made within one round: the user text that was sent and the reply it got.
     * It is replayed into the history after the main reply's results.
     */
    private record ExtraTurn(String prompt, AssistantReply reply) {}

    /**
     * The outcome of one artwork job: its index in the decoded list, and either its paths or the
     * error that stopped it.
     */
    private record ArtworkOutcome(int index, List<VectorPath> paths, Throwable error) {}

    /**
     * Decodes the reply, generates artwork and reliefs, applies the commands, and continues with the
     * tool results while the model keeps calling tools. Runs on the turn worker.
     */
    private void finish(Turn t, String prompt, AssistantReply reply, AssistantContext context,
                        List<SceneGroup> groups, UUID replyID, ChatRequest request,
                        ChatProvider provider, ImageGeneratorConfig config, Chain chain) {
        // Built from the context limits and reused for both follow-up replies in this round, so
        // every call is checked against the same limits.
        AssistantDecoder decoder = new AssistantDecoder(context.limits());
        AssistantDecoder.Result first = decoder.decode(reply.toolCalls);
        List<AssistantDecoder.Decoded> decoded = new java.util.ArrayList<>(first.commands());
        List<AssistantDecoder.Rejection> rejected = new java.util.ArrayList<>(first.rejected());
        String shown = joined(chain.text, reply.text);
        // Continues only while round is below 2, the reply made tool calls, at least one call
        // decoded, and the reply has no text or ended on tool use. Round 0 with one decoded call
        // and no text continues, while round 2 never does, so a chain has at most three main
        // replies.
        boolean willContinue = chain.round < maxContinuationRounds
                && !reply.toolCalls.isEmpty() && !decoded.isEmpty()
                && (reply.text.isEmpty() || reply.endsWithToolUse());
        // Shows the joined text and keeps it streaming if another round follows. Usage is replaced
        // on the first round and summed afterwards: 1000 in / 200 out followed by 1500 / 300 shows
        // 2500 in, 500 out.
        post(() -> {
            update(replyID, shown, willContinue);
            if (chain.round == 0) lastUsage = reply.usage;
            else if (reply.usage != null) {
                lastUsage = lastUsage == null ? reply.usage
                        : new AssistantReply.Usage(lastUsage.input() + reply.usage.input(),
                                                   lastUsage.output() + reply.usage.output());
            }
        });

        List<AssistantConversation.ToolResult> results = new java.util.ArrayList<>();
        List<String> rejectionNotes = new java.util.ArrayList<>();
        // Each rejected call gets a visible "Skipped" note and a "rejected:" tool result, so the
        // next request tells the model why.
        for (AssistantDecoder.Rejection r : rejected) {
            rejectionNotes.add("Skipped " + r.call().name() + ": " + r.reason());
            results.add(new AssistantConversation.ToolResult(r.call(), "rejected: " + r.reason()));
        }
        post(() -> { for (String n : rejectionNotes) note(n); });
        List<ExtraTurn> extraTurns = new java.util.ArrayList<>();

        // lastGroupIDs is copied on the worker. A reference counts as live if it resolves now, or
        // if it means the last group and some command in this reply creates vectors it could name.
        final List<UUID> lastIDs = java.util.List.copyOf(lastGroupIDs);
        final java.util.function.Predicate<String> resolves = ref ->
                !AssistantScene.resolve(ref, groups, lastIDs).isEmpty()
                || (AssistantScene.isLastRef(ref)
                    && decoded.stream().anyMatch(dd -> dd.command().createsVectors()));
        // When the reply talks about toolpaths without recording one, ask once more for the
        // suggest_toolpath calls.
        boolean nothingRecorded = false;
        List<AssistantCommand> commands = new java.util.ArrayList<>();
        for (AssistantDecoder.Decoded dd : decoded) commands.add(dd.command());
        boolean madeRelief = decoded.stream().anyMatch(dd -> dd.command() instanceof AssistantCommand.Relief);
        // Asks once for a recording only on a final round that has not recorded in this chain,
        // made no relief, mentions toolpaths in the shown text, and holds no resolving
        // SuggestToolpath. A continuing round is skipped because its next round may still record.
        if (!willContinue && !chain.recorded && !madeRelief
                && AssistantToolpathCheck.mentionsToolpaths(shown)
                && !AssistantToolpathCheck.recordsToolpath(commands, resolves)) {
            List<ChatMessage> messages = new java.util.ArrayList<>(request.messages);
            // The follow-up history repeats the model's own turn and answers every call with its
            // rejection, its group failure or "ok", so each tool call is paired with a result
            // before the new user message.
            if (!reply.text.isEmpty() || !reply.toolCalls.isEmpty()) {
                messages.add(ChatMessage.assistant(reply.text, reply.toolCalls));
            }
            for (ToolCall c : reply.toolCalls) {
                AssistantDecoder.Rejection rj = null;
                for (AssistantDecoder.Rejection r : rejected) if (r.call().id().equals(c.id())) { rj = r; break; }
                String failed = rj == null ? unresolved(decoded, c, resolves) : null;
                messages.add(rj != null ? ChatMessage.toolResult("rejected: " + rj.reason(), c)
                        : (failed != null ? ChatMessage.toolResult(failed, c) : ChatMessage.toolResult("ok", c)));
            }
            messages.add(ChatMessage.user(
                    "Record that with the suggest_toolpath tool now: one call per operation, "
                    + "pathRefs the group labels from the design summary or " + "\"selection\" for the selected vectors. "
                    + "No prose. If you proposed no operation (you only answered a question), "
                    + "reply with the single word: none."));
            // Same system prompt, tools, temperature and output limit as the original request;
            // only the messages differ.
            ChatRequest second = new ChatRequest(request.system, messages, request.tools,
                    request.temperature, request.maxOutputTokens);
            UUID progressID = UUID.randomUUID();
            post(() -> progress(progressID, "Recording the toolpath…"));
            try {
                // The text callback ignores the stream, so only the progress item shows this
                // step's work.
                AssistantReply recordReply = AssistantConversation.collect(
                        on -> provider.stream(second, config, on), text -> {});
                if (t.canceled || Thread.currentThread().isInterrupted()) throw new java.util.concurrent.CancellationException();
                AssistantDecoder.Result more = decoder.decode(recordReply.toolCalls);
                // New commands and rejections join this round's lists, so they are applied and
                // recorded with the rest of the reply.
                decoded.addAll(more.commands());
                rejected.addAll(more.rejected());
                List<String> bad = new java.util.ArrayList<>();
                for (AssistantDecoder.Rejection b : more.rejected()) {
                    bad.add("Skipped " + b.call().name() + ": " + b.reason());
                    results.add(new AssistantConversation.ToolResult(b.call(), "rejected: " + b.reason()));
                }
                post(() -> {
                    removeProgress();
                    for (String n : bad) note(n);
                    if (recordReply.usage != null && lastUsage != null) {
                        lastUsage = new AssistantReply.Usage(lastUsage.input() + recordReply.usage.input(),
                                                             lastUsage.output() + recordReply.usage.output());
                    }
                });
                // Kept as an extra turn, so its prompt and reply are replayed in order with their
                // own results grouped after them in the history.
                extraTurns.add(new ExtraTurn(
                        "Record that with the suggest_toolpath tool now: one call per operation, "
                        + "pathRefs the group labels from the design summary or " + "\"selection\" for the selected vectors. "
                        + "No prose. If you proposed no operation (you only answered a question), "
                        + "reply with the single word: none.", recordReply));
                List<AssistantCommand> recorded = new java.util.ArrayList<>();
                for (AssistantDecoder.Decoded dd : more.commands()) recorded.add(dd.command());
                // Flagged only when the follow-up still recorded nothing resolvable and did not
                // answer "none"; a note then asks the user to name the shapes.
                nothingRecorded = !AssistantToolpathCheck.recordsToolpath(recorded, resolves)
                        && !AssistantToolpathCheck.saysNone(recordReply.text);
            } catch (RuntimeException e) {
                post(this::removeProgress);
                // A cancel propagates. Any other error in this optional step only leads to the "No
                // toolpath was recorded" note.
                if (t.canceled || e instanceof java.util.concurrent.CancellationException) throw new java.util.concurrent.CancellationException();
                nothingRecorded = true;
            }
        }

        // With no usable commands nothing is generated or applied. A first round with no text and
        // no rejections shows a retry line, a later round gets a closing line, and the turn is
        // still recorded in the conversation on the UI thread before returning.
        if (decoded.isEmpty()) {
            boolean nothing = reply.text.isEmpty() && rejected.isEmpty() && chain.round == 0;
            boolean noteIt = nothingRecorded;
            onUI(() -> {
                if (nothing) {
                    update(replyID, "I didn't get a usable reply. Try asking again.", false);
                } else if (chain.round > 0) {
                    settle(replyID, chain.changed);
                }
                recordTurns(prompt, t.attachments, reply, results, extraTurns, chain);
                if (noteIt) note("No toolpath was recorded. Ask again with the shapes named, e.g. 'pocket G2 0.6 in deep'.");
                return null;
            });
            return;
        }

        // Generate the requested artwork off the UI thread, with progress in a placeholder item.
        Map<Integer, List<VectorPath>> artworkPaths = new java.util.HashMap<>();
        Map<Integer, String> failures = new java.util.HashMap<>();
        List<Integer> artworkIndices = new java.util.ArrayList<>();
        // Indices are positions in the decoded list, so artwork results line up with their calls
        // when apply runs.
        for (int i = 0; i < decoded.size(); i++) {
            if (decoded.get(i).command() instanceof AssistantCommand.Artwork) artworkIndices.add(i);
        }
        if (!artworkIndices.isEmpty()) {
            UUID progressID = UUID.randomUUID();
            int total = artworkIndices.size();
            post(() -> progress(progressID, "Generating artwork 1 of " + total + "…"));
            // Blocks until every launched job has finished or the turn is canceled, filling
            // artworkPaths and failures by decoded index.
            runArtwork(t, decoded, artworkIndices, context, progressID, artworkPaths, failures);
            post(this::removeProgress);
        }
        // Checked after the progress removal is posted, so a cancel here leaves no progress row
        // behind.
        if (t.canceled) throw new java.util.concurrent.CancellationException();

        // Generate the relief depth maps one at a time, stopping at the first key or credit failure.
        Map<Integer, AssistantReliefResult> reliefResults = new java.util.HashMap<>();
        Map<Integer, String> reliefFailures = new java.util.HashMap<>();
        List<Integer> reliefIndices = new java.util.ArrayList<>();
        for (int i = 0; i < decoded.size(); i++) {
            if (decoded.get(i).command() instanceof AssistantCommand.Relief) reliefIndices.add(i);
        }
        if (!reliefIndices.isEmpty()) {
            UUID progressID = UUID.randomUUID();
            post(() -> progress(progressID, "Generating the relief depth map…"));
            String stop = null;
            // The runner is read once, so every relief in this round uses the same runner.
            ReliefRunner run = relief;
            for (int n = 0; n < reliefIndices.size(); n++) {
                int i = reliefIndices.get(n);
                AssistantCommand.Relief r = (AssistantCommand.Relief) decoded.get(i).command();
                // After a hard failure the remaining reliefs are not attempted and get the same
                // reason. With three requests and a 402 on the first, all three fail with the
                // out-of-credit text.
                if (stop != null) { reliefFailures.put(i, stop); continue; }
                // The stage prefix is "Relief: " for a single request and "Relief 2 of 3: " when
                // there are several.
                String stage = reliefIndices.size() == 1 ? "Relief: "
                        : "Relief " + (n + 1) + " of " + reliefIndices.size() + ": ";
                if (run == null) { reliefFailures.put(i, "relief generation is not set up"); continue; }
                try {
                    AssistantReliefResult result = run.run(r, t.attachments,
                            st -> post(() -> progressUpdate(progressID, stage + st)));
                    if (t.canceled || Thread.currentThread().isInterrupted()) throw new java.util.concurrent.CancellationException();
                    reliefResults.put(i, result);
                } catch (RuntimeException e) {
                    if (t.canceled || e instanceof java.util.concurrent.CancellationException) {
                        post(this::removeProgress);
                        throw new java.util.concurrent.CancellationException();
                    }
                    String reason = shortReason(e);
                    reliefFailures.put(i, reason);
                    // Only 401, 402, 403 or a missing key stop the loop; throttling and other
                    // errors fail just this relief.
                    if (e instanceof ImageGenerationError img) {
                        if (img.kind == ImageGenerationError.Kind.http
                                && (img.status == 401 || img.status == 402 || img.status == 403)) {
                            stop = reason;
                        }
                        if (img.kind == ImageGenerationError.Kind.missingAPIKey) {
                            stop = reason;
                        }
                    }
                }
            }
            post(this::removeProgress);
        }
        if (t.canceled) throw new java.util.concurrent.CancellationException();

        List<String> reliefNotes = new java.util.ArrayList<>();
        // Only reliefs with a failure reason get a note, each named by the first words of its
        // prompt.
        for (int i : reliefIndices) {
            String reason = reliefFailures.get(i);
            if (reason == null) continue;
            AssistantCommand.Relief r = (AssistantCommand.Relief) decoded.get(i).command();
            reliefNotes.add("Couldn't make the relief (" + shortName(r.prompt()) + "): " + reason);
        }
        if (!reliefNotes.isEmpty()) post(() -> { for (String n : reliefNotes) note(n); });

        // One note per failure reason, naming the artwork it affected.
        Map<String, List<String>> byReason = new java.util.LinkedHashMap<>();
        // Failures are grouped by reason in first-seen order, so three artworks failing with one
        // message produce one note naming all three.
        for (int i : artworkIndices) {
            String r = failures.get(i);
            if (r == null) continue;
            AssistantCommand.Artwork a = (AssistantCommand.Artwork) decoded.get(i).command();
            byReason.computeIfAbsent(r, k -> new java.util.ArrayList<>()).add(shortName(a.prompt()));
        }
        List<String> failureNotes = new java.util.ArrayList<>();
        for (var e : byReason.entrySet()) {
            failureNotes.add("Couldn't make the artwork (" + String.join(", ", e.getValue()) + "): " + e.getKey());
        }
        if (!failureNotes.isEmpty()) post(() -> { for (String n : failureNotes) note(n); });

        // Ask the model to draw the failed artwork as vector shapes instead.
        if (!failures.isEmpty() && fallbackToVectors) {
            UUID progressID = UUID.randomUUID();
            post(() -> progress(progressID, "Drawing the artwork as vector shapes instead…"));
            List<ChatMessage> messages = new java.util.ArrayList<>(request.messages);
            messages.add(ChatMessage.assistant(reply.text, reply.toolCalls));
            // Every call of the original reply gets a result: failed artwork says image generation
            // is unavailable, a rejected call gives its reason, and everything else gets "ok".
            for (ToolCall c : reply.toolCalls) {
                Integer di = null;
                for (int i = 0; i < decoded.size(); i++) if (decoded.get(i).call().id().equals(c.id())) { di = i; break; }
                AssistantDecoder.Rejection rj = null;
                for (AssistantDecoder.Rejection r : rejected) if (r.call().id().equals(c.id())) { rj = r; break; }
                if (di != null && failures.get(di) != null) {
                    messages.add(ChatMessage.toolResult("failed: image generation is unavailable ("
                            + failures.get(di) + ")", c));
                } else if (rj != null) {
                    messages.add(ChatMessage.toolResult("rejected: " + rj.reason(), c));
                } else {
                    messages.add(ChatMessage.toolResult("ok", c));
                }
            }
            List<String> missing = new java.util.ArrayList<>();
            for (int i : artworkIndices) {
                if (failures.get(i) == null) continue;
                AssistantCommand.Artwork a = (AssistantCommand.Artwork) decoded.get(i).command();
                // Each missing piece is listed with its prompt, box corner and size in mm, and its
                // intent, so the model can redraw it in the same place.
                missing.add("- " + a.prompt() + " — box x " + mm(a.box().minX()) + ", y "
                    + mm(a.box().minY()) + ", " + mm(a.box().width()) + " × "
                    + mm(a.box().height()) + " mm, intent " + a.intent().rawValue());
            }
            // The follow-up sets the minimum stroke from the context's minFeature, formatted in
            // mm.
            String followUp = "Image generation isn't available, so the artwork above wasn't"
                    + " made. Draw each missing piece yourself with create_svg_path in the same"
                    + " box: bold, closed, recognizable shapes, no hairlines, nothing thinner"
                    + " than " + mm(context.minFeature()) + " mm. Don't redraw anything that"
                    + " was created. One short sentence, then the tool calls.\n"
                    + String.join("\n", missing);
            messages.add(ChatMessage.user(followUp));
            List<ToolSchema> tools = new java.util.ArrayList<>();
            // generate_artwork is removed from the offered tools, so the model has to draw with
            // the vector tools.
            for (ToolSchema s : request.tools) if (!s.name().equals("generate_artwork")) tools.add(s);
            ChatRequest second = new ChatRequest(request.system, messages, tools,
                    request.temperature, request.maxOutputTokens);
            AssistantChatItem item = new AssistantChatItem(AssistantChatItem.Kind.assistant, "", true);
            post(() -> items.add(item));
            try {
                AssistantReply drawReply = AssistantConversation.collect(
                        on -> provider.stream(second, config, on),
                        text -> post(() -> update(item.id, text, true)));
                if (t.canceled || Thread.currentThread().isInterrupted()) throw new java.util.concurrent.CancellationException();
                List<ToolCall> calls = new java.util.ArrayList<>();
                // A generate_artwork call made anyway is answered as rejected and never decoded.
                for (ToolCall c : drawReply.toolCalls) {
                    if (!c.name().equals("generate_artwork")) calls.add(c);
                    else results.add(new AssistantConversation.ToolResult(c, "rejected: image generation is unavailable"));
                }
                AssistantDecoder.Result more = decoder.decode(calls);
                decoded.addAll(more.commands());
                rejected.addAll(more.rejected());
                List<String> bad = new java.util.ArrayList<>();
                for (AssistantDecoder.Rejection b : more.rejected()) {
                    bad.add("Skipped " + b.call().name() + ": " + b.reason());
                    results.add(new AssistantConversation.ToolResult(b.call(), "rejected: " + b.reason()));
                }
                // The extra item ends with the drawing reply's text, or is removed if that reply
                // had none. Its usage is added to the total.
                post(() -> {
                    removeProgress();
                    update(item.id, drawReply.text, false);
                    if (drawReply.text.isEmpty()) items.removeIf(x -> x.id.equals(item.id));
                    for (String n : bad) note(n);
                    if (drawReply.usage != null && lastUsage != null) {
                        lastUsage = new AssistantReply.Usage(lastUsage.input() + drawReply.usage.input(),
                                                             lastUsage.output() + drawReply.usage.output());
                    }
                });
                extraTurns.add(new ExtraTurn(followUp, drawReply));
            } catch (RuntimeException e) {
                // A failed fallback only adds a note; a cancel still ends the turn.
                if (t.canceled || e instanceof java.util.concurrent.CancellationException) {
                    // On cancel, only a still-empty drawing item is removed before the cancel
                    // propagates.
                    post(() -> { removeProgress(); items.removeIf(x -> x.id.equals(item.id) && x.text.isEmpty()); });
                    throw new java.util.concurrent.CancellationException();
                }
                String why = message(e);
                // A failed fallback keeps any text that streamed and adds a note; the rest of the
                // round continues and applies what it has.
                post(() -> { removeProgress();
                    items.removeIf(x -> x.id.equals(item.id) && x.text.isEmpty());
                    note("Couldn't draw the artwork as shapes either: " + why);
                });
            }
        }

        final boolean noteIt = nothingRecorded;   // captured by the lambda below
        // apply runs on the UI thread while the worker waits, so the next round's request is built
        // only after the project change is committed. A cancel that arrives first marks the reply
        // canceled and applies nothing.
        boolean changed = onUI(() -> {
            if (t.canceled) { canceled(replyID); return false; }
            boolean ch = apply(prompt, t.attachments, reply, context, groups, replyID, decoded,
                    artworkPaths, reliefResults, reliefFailures, results, extraTurns, chain);
            if (noteIt) note("No toolpath was recorded. Ask again with the shapes named, e.g. 'pocket G2 0.6 in deep'.");
            // Only the last round closes the reply, using whether any round changed the project.
            if (!willContinue) settle(replyID, chain.changed || ch);
            return ch;
        });
        // Stops after a cancel or on the last round. Otherwise the history gains this reply, its
        // tool results and any extra turns, and the model is asked again.
        if (t.canceled || !willContinue) return;
        List<ChatMessage> messages = new java.util.ArrayList<>(request.messages);
        messages.addAll(turnMessages(reply, results, extraTurns));
        ChatRequest next = new ChatRequest(request.system, messages, request.tools,
                request.temperature, request.maxOutputTokens);
        // The next chain carries the text shown so far, whether any round changed the project, and
        // whether a toolpath was already recorded. That last flag stops the recording check from
        // asking again.
        Chain more = new Chain();
        more.round = chain.round + 1;
        more.text = shown; more.changed = chain.changed || changed;
        more.recorded = chain.recorded || AssistantToolpathCheck.recordsToolpath(commands, resolves);
        // The reply stays streaming while waiting; new text is shown after the earlier rounds'
        // text, separated by a blank line.
        post(() -> update(replyID, shown, true));
        AssistantReply nextReply;
        try {
            nextReply = AssistantConversation.collect(
                    on -> provider.stream(next, config, on),
                    text -> post(() -> update(replyID, joined(shown, text), true)));
            if (t.canceled || Thread.currentThread().isInterrupted()) throw new java.util.concurrent.CancellationException();
        } catch (RuntimeException e) {
            // A failed continuation keeps the earlier text, closes the reply and adds an error
            // note. Edits from earlier rounds stay in the project.
            if (t.canceled || e instanceof java.util.concurrent.CancellationException) {
                throw new java.util.concurrent.CancellationException();
            }
            String why = message(e);
            post(() -> {
                update(replyID, shown, false);
                settle(replyID, more.changed);
                note("Sorry, I ran into a problem: " + why);
            });
            return;
        }
        // Re-read the groups so the next round sees what this one created.
        List<SceneGroup> groupsNow = onUI(() -> AssistantScene.groups(app.project(), app.selection()));
        // Each recursive call raises round by one, so willContinue bounds the depth by
        // maxContinuationRounds.
        finish(t, prompt, nextReply, context, groupsNow, replyID, next, provider, config, more);
    }

    /** Gives an empty reply a short closing line. */
    private void settle(UUID replyID, boolean changed) {
        if (text(replyID).isEmpty()) {
            update(replyID, changed
                    ? "I've added that to the design."
                    : "Done.", false);
        }
    }

    /**
     * History order: the reply with its calls, the results of the reply's own calls, then for each
     * extra turn its user prompt, its assistant message and the results of its calls. Results are
     * matched to turns by tool-call id.
     */
    private static List<ChatMessage> turnMessages(AssistantReply reply,
                                                  List<AssistantConversation.ToolResult> results,
                                                  List<ExtraTurn> extraTurns) {
        Set<String> extraIDs = new HashSet<>();
        for (ExtraTurn e : extraTurns) for (ToolCall c : e.reply().toolCalls) extraIDs.add(c.id());
        List<ChatMessage> out = new java.util.ArrayList<>();
        out.add(ChatMessage.assistant(reply.text, reply.toolCalls));
        for (AssistantConversation.ToolResult r : results) {
            if (!extraIDs.contains(r.call().id())) out.add(ChatMessage.toolResult(r.result(), r.call()));
        }
        for (ExtraTurn e : extraTurns) {
            Set<String> ids = new HashSet<>();
            for (ToolCall c : e.reply().toolCalls) ids.add(c.id());
            out.add(ChatMessage.user(e.prompt()));
            out.add(ChatMessage.assistant(e.reply().text, e.reply().toolCalls));
            for (AssistantConversation.ToolResult r : results) {
                if (ids.contains(r.call().id())) out.add(ChatMessage.toolResult(r.result(), r.call()));
            }
        }
        return out;
    }

    /**
     * Splits results the same way as turnMessages, so the stored conversation matches the history
     * sent with continuation requests.
     */
    private void recordTurns(String prompt, List<ChatAttachment> attachments,
                             AssistantReply reply, List<AssistantConversation.ToolResult> results,
                             List<ExtraTurn> extraTurns, Chain chain) {
        Set<String> extraIDs = new HashSet<>();
        for (ExtraTurn e : extraTurns) for (ToolCall c : e.reply().toolCalls) extraIDs.add(c.id());
        List<AssistantConversation.ToolResult> first = new java.util.ArrayList<>();
        for (AssistantConversation.ToolResult r : results) {
            if (!extraIDs.contains(r.call().id())) first.add(r);
        }
        // The first round records the user prompt. Later rounds record only a continuation, and an
        // empty reply there is not recorded at all.
        if (chain.round == 0) conversation.record(prompt, attachments, reply, first);
        else if (!reply.text.isEmpty() || !reply.toolCalls.isEmpty()) {
            conversation.recordContinuation(reply, first);
        }
        for (ExtraTurn e : extraTurns) {
            Set<String> ids = new HashSet<>();
            for (ToolCall c : e.reply().toolCalls) ids.add(c.id());
            List<AssistantConversation.ToolResult> mine = new java.util.ArrayList<>();
            for (AssistantConversation.ToolResult r : results) {
                if (ids.contains(r.call().id())) mine.add(r);
            }
            // Each extra turn is recorded as its own prompt and reply with only the results for
            // its calls.
            conversation.record(e.prompt(), e.reply(), mine);
        }
    }

    /**
     * Generates each artwork with up to {@code artworkConcurrency} in flight at once, stopping new
     * launches at the first key or credit failure.
     */
    private void runArtwork(Turn t, List<AssistantDecoder.Decoded> decoded, List<Integer> artworkIndices,
                            AssistantContext context, UUID progressID,
                            Map<Integer, List<VectorPath>> artworkPaths, Map<Integer, String> failures) {
        // Pool size is the concurrency clamped to the number of requests and at least 1; a
        // concurrency of 2 with 5 requests gives 2 threads.
        int total = artworkIndices.size();
        int width = Math.max(1, Math.min(artworkConcurrency, total));
        ExecutorService pool = Executors.newFixedThreadPool(width, r -> {
            Thread th = new Thread(r, "Design Assistant artwork");
            th.setDaemon(true);
            return th;
        });
        CompletionService<ArtworkOutcome> group = new ExecutorCompletionService<>(pool);
        // The runner is read once. A null runner makes each job return a "not set up" error
        // instead of throwing.
        ArtworkRunner run = artwork;
        // Launches the artwork request at artworkIndices[slot].
        int[] next = {0};
        int running = 0;
        String stop = null;   // set by a key or credit failure; no further launches
        try {
            // Submits the job for one slot. The job never throws, because every Throwable becomes
            // an ArtworkOutcome, and its progress is labelled with its 1-based position, such as
            // "Artwork 2 of 3: ".
            java.util.function.IntConsumer launch = slot -> {
                int i = artworkIndices.get(slot);
                AssistantCommand.Artwork a = (AssistantCommand.Artwork) decoded.get(i).command();
                int n = artworkIndices.indexOf(i) + 1;
                group.submit(() -> {
                    if (run == null) {
                        return new ArtworkOutcome(i, null, ChatError.badResponse("artwork generation is not set up"));
                    }
                    try {
                        List<VectorPath> paths = run.run(a, context,
                                st -> post(() -> progressUpdate(progressID,
                                        "Artwork " + n + " of " + total + ": " + st)));
                        return new ArtworkOutcome(i, paths, null);
                    } catch (Throwable error) {
                        return new ArtworkOutcome(i, null, error);
                    }
                });
            };
            // Starts the first batch, up to artworkConcurrency jobs. Each finished job then frees
            // a slot for the next one.
            while (next[0] < Math.min(artworkConcurrency, total)) {
                launch.accept(next[0]); running++; next[0]++;
            }
            while (running > 0) {
                ArtworkOutcome o;
                try {
                    // take() returns whichever job finishes first, so results arrive in completion
                    // order and are stored by index. An interrupt while waiting, such as cancel(),
                    // becomes a CancellationException.
                    Future<ArtworkOutcome> f = group.take();
                    o = f.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new java.util.concurrent.CancellationException();
                } catch (java.util.concurrent.ExecutionException e) {
                    throw new IllegalStateException(e.getCause());
                }
                running--;
                if (o.error() == null) {
                    // A successful null result is stored as an empty list, which apply reports as
                    // "failed: no artwork".
                    artworkPaths.put(o.index(), o.paths() != null ? o.paths() : java.util.List.<VectorPath>of());
                } else {
                    String reason = shortReason(o.error());
                    failures.put(o.index(), reason);
                    boolean hard = false;
                    // Rejected key, no credit, forbidden, or a missing key count as hard failures
                    // that stop further launches; other errors fail only this request.
                    if (o.error() instanceof ImageGenerationError img) {
                        if (img.kind == ImageGenerationError.Kind.http
                                && (img.status == 401 || img.status == 402 || img.status == 403)) hard = true;
                        if (img.kind == ImageGenerationError.Kind.missingAPIKey) hard = true;
                    }
                    if (hard) stop = reason;
                    // A failed request still gets an empty entry, so every finished index has a
                    // value.
                    artworkPaths.put(o.index(), java.util.List.<VectorPath>of());
                }
                if (t.canceled) return;   // finally shuts the pool; no further launches
                if (next[0] < total) {
                    // With concurrency 2 and five requests, a 401 on the first marks requests
                    // three to five failed without launching them, while the loop still waits for
                    // the second, which is already running.
                    if (stop != null) {
                        // The remaining requests would fail for the same reason.
                        for (int s = next[0]; s < total; s++) {
                            failures.put(artworkIndices.get(s), stop);
                            artworkPaths.put(artworkIndices.get(s), java.util.List.<VectorPath>of());
                        }
                        next[0] = total;
                    } else {
                        launch.accept(next[0]); running++; next[0]++;
                    }
                }
            }
        } finally {
            // shutdownNow interrupts jobs still running after a cancel, and the pool is shut down
            // on every exit path.
            pool.shutdownNow();
        }
    }

    /**
     * Applies the decoded commands to a copy of the project, commits it as one undoable change, and
     * writes the tool results. Returns whether the project changed. Runs on the UI thread.
     */
    private boolean apply(String prompt, List<ChatAttachment> attachments, AssistantReply reply,
                          AssistantContext context, List<SceneGroup> groups, UUID replyID,
                          List<AssistantDecoder.Decoded> decoded,
                          Map<Integer, List<VectorPath>> artworkPaths,
                          Map<Integer, AssistantReliefResult> reliefResults,
                          Map<Integer, String> reliefFailures,
                          List<AssistantConversation.ToolResult> results,
                          List<ExtraTurn> extraTurns, Chain chain) {
        AppModel app = this.app;
        if (app == null) return false;
        // All edits go to a copy, and the live project is replaced only by the single mutate call
        // below. A reply's edits therefore undo as one step, and a reply that changes nothing
        // leaves no undo entry.
        Project p = app.project().copy();
        List<UUID> createdPaths = new java.util.ArrayList<>();
        List<UUID> createdGroups = new java.util.ArrayList<>();
        List<UUID> touched = new java.util.ArrayList<>();   // paths modified by the commands
        // Results whose text needs the final group labels.
        List<PendingResult> pending = new java.util.ArrayList<>();
        List<Suggestion> turnSuggestions = new java.util.ArrayList<>();   // this turn's machining suggestions
        // Read before anything is created.
        final Set<UUID> selection = new java.util.HashSet<>(app.selection());
        // Selection bounds are captured before any edit, so outline and pattern work from what the
        // user had selected.
        Rect2 selectionBounds = app.selectionBounds();
        boolean changed = false;
        // Groups made while resolving targets in this reply, by id.
        java.util.Map<UUID, SceneGroup> madeGroups = new java.util.HashMap<>();
        boolean grouped[] = {false};   // set by resolveTargets when it makes a group
        // Resolves references to groups; with grouping, loose paths are gathered into one new group.
        java.util.function.BiFunction<List<String>, Boolean, List<SceneGroup>> resolveTargets =
            (refs, grouping) -> {
            // Each reference resolves against the scene groups and last groups given to this
            // round, and duplicates across references are dropped by group id.
            List<SceneGroup> resolved = new java.util.ArrayList<>();
            for (String ref : refs) {
                List<SceneGroup> found = AssistantScene.resolve(ref, groups, lastGroupIDs);
                // A last-group reference that finds nothing in the scene falls back to groups
                // created earlier in this same reply, newest first, as long as that group still
                // has paths in the copy.
                if (found.isEmpty() && AssistantScene.isLastRef(ref)) {
                    for (int k = createdGroups.size() - 1; k >= 0 && found.isEmpty(); k--) {
                        final UUID createdID = createdGroups.get(k);
                        if (p.paths.stream().noneMatch(x -> createdID.equals(x.groupID))) continue;
                        for (SceneGroup sg : AssistantScene.groups(p, selection)) {
                            if (sg.id().equals(createdID)) found.add(sg);
                        }
                    }
                }
                for (SceneGroup tg : found) {
                    if (resolved.stream().noneMatch(x -> x.id().equals(tg.id()))) resolved.add(tg);
                }
            }
            // Without grouping, the resolved groups are returned unchanged.
            if (!grouping) return resolved;
            List<SceneGroup> out = new java.util.ArrayList<>();
            List<SceneGroup> loose = new java.util.ArrayList<>();
            java.util.Set<UUID> frames = new java.util.HashSet<>();
            for (PlacedModel pm : p.models) frames.add(pm.frameID);
            // Entries whose id is not a path in the copy pass through. A path already in a group
            // made earlier in this reply maps to that group once, and the remaining paths are
            // collected as loose.
            for (SceneGroup tg : resolved) {
                VectorPath path = null;
                for (VectorPath v : p.paths) if (v.id.equals(tg.id())) { path = v; break; }
                if (path == null) { out.add(tg); continue; }
                if (frames.contains(path.id)) { out.add(tg); continue; }   // model frames stay on their own
                SceneGroup madeGroup = (path.groupID != null) ? madeGroups.get(path.groupID) : null;
                if (madeGroup != null) {
                    if (out.stream().noneMatch(x -> x.id().equals(madeGroup.id()))) out.add(madeGroup);
                } else {
                    loose.add(tg);
                }
            }
            // All loose paths become one new group with an empty label, filled in later. Its note
            // says whether every gathered path was selected, and it is registered so later
            // commands in the reply find it.
            if (!loose.isEmpty()) {
                UUID newGroupID = UUID.randomUUID();
                java.util.Set<UUID> ids = new java.util.HashSet<>();
                for (SceneGroup tg : loose) ids.addAll(tg.pathIDs());
                List<VectorPath> groupPaths = new java.util.ArrayList<>();
                Rect2 bounds = Rect2.empty;
                int closed = 0, open = 0;
                boolean allSelected = true; boolean anySelected = false;
                for (VectorPath v : p.paths) {
                    if (!ids.contains(v.id)) continue;
                    // Writing the new groupID on the copy's paths is what makes the group exist.
                    v.groupID = newGroupID;
                    groupPaths.add(v);
                    bounds = bounds.union(v.bounds());
                    if (v.closed()) closed++; else open++;
                    if (selection.contains(v.id)) anySelected = true; else allSelected = false;
                }
                String groupNote = allSelected ? selectionGroupNote : namedGroupNote;
                p.annotations.add(new GroupAnnotation(newGroupID, "", AssistantIntent.none, groupNote));
                List<UUID> pathIDs = new java.util.ArrayList<>();
                for (VectorPath v : groupPaths) pathIDs.add(v.id);
                SceneGroup newGroup = new SceneGroup(newGroupID, "", pathIDs, bounds,
                        closed, open, AssistantIntent.none, null, groupNote, anySelected);
                madeGroups.put(newGroupID, newGroup);
                createdGroups.add(newGroupID);
                grouped[0] = true;
                out.add(newGroup);
            }
            return out;
        };
        for (int i = 0; i < decoded.size(); i++) {
            AssistantDecoder.Decoded d = decoded.get(i);
            AssistantCommand cmd = d.command();
            // Decoder notes go into the result text in parentheses and are also shown as a
            // transcript note after the command.
            String callNotes = d.notes().isEmpty() ? "" : " (" + String.join("; ", d.notes()) + ")";

            // Each artwork call gets a fresh group, and the generated paths are copied into it. An
            // empty or missing entry fails the call with "failed: no artwork".
            if (cmd instanceof AssistantCommand.Artwork a) {
                UUID g = UUID.randomUUID();
                List<VectorPath> paths = new java.util.ArrayList<>();
                for (VectorPath source : artworkPaths.getOrDefault(i, java.util.List.of())) {
                    VectorPath q = source.copy(); q.groupID = g; paths.add(q);
                }
                if (paths.isEmpty()) {
                    results.add(new AssistantConversation.ToolResult(d.call(), "failed: no artwork"));
                    continue;
                }
                p.paths.addAll(paths);
                p.annotations.add(new GroupAnnotation(g, "", a.intent(), "artwork: " + prefix(a.prompt(), 60)));
                for (VectorPath q : paths) createdPaths.add(q.id);
                createdGroups.add(g);
                changed = true;
                int count = paths.size();
                // The result text is deferred because the group's label is only known once all
                // annotations are labelled.
                pending.add(new PendingResult(d.call(), gs ->
                        "created " + label(gs, g) + ": " + count + " paths from artwork" + callNotes));
            } else if (cmd instanceof AssistantCommand.Relief) {
                AssistantReliefResult result = reliefResults.get(i);
                if (result == null) {
                    String reason = reliefFailures.get(i);
                    results.add(new AssistantConversation.ToolResult(d.call(),
                            "failed: " + (reason != null ? reason : "no depth map")));
                    continue;
                }
                // Attach the relief to the last assistant item of this turn.
                int turnStart = 0;
                for (int k = 0; k < items.size(); k++) {
                    if (items.get(k).id.equals(replyID)) { turnStart = k; break; }
                }
                for (int k = items.size() - 1; k >= turnStart; k--) {
                    if (items.get(k).kind == AssistantChatItem.Kind.assistant) {
                        items.get(k).reliefs.add(result);
                        break;
                    }
                }
                results.add(new AssistantConversation.ToolResult(d.call(), ReliefGeneration.toolResult(result)));
            } else if (cmd instanceof AssistantCommand.ModifySelection m) {
                // Empty selection bounds mean nothing was selected, which both adds a note and
                // fails the call.
                if (selectionBounds.isEmpty()) {
                    note("Nothing is selected, so “" + m.action().rawValue() + "” had nothing to work on.");
                    results.add(new AssistantConversation.ToolResult(d.call(), "failed: nothing selected"));
                    continue;
                }
                if (m.action() == AssistantCommand.SelectionAction.clear) {
                    // Clearing deletes the selected paths from the copy and removes their ids from
                    // every toolpath.
                    p.paths.removeIf(q -> selection.contains(q.id));
                    for (com.evmevik.burin.core.ToolpathSpec s : p.toolpaths) s.pathIDs.removeIf(selection::contains);
                    changed = true;
                    results.add(new AssistantConversation.ToolResult(d.call(), "cleared the selection"));
                } else {
                    UUID g = UUID.randomUUID();
                    List<VectorPath> paths;
                    if (m.action() == AssistantCommand.SelectionAction.outline) {
                        // The outline box is padded by the larger of 3 and twice minFeature: a
                        // minFeature of 1 gives 3, and 2.5 gives 5.
                        Rect2 box = selectionBounds.expanded(Math.max(3.0, context.minFeature() * 2.0));
                        paths = AssistantGeometry.paths(
                                new AssistantCommand.Rectangle(box, 0.0, AssistantIntent.onLine), g);
                    } else {
                        AssistantCommand.PatternType type = patternType(m.prompt());
                        // Spacing is the larger of three times minFeature and an eighth of the
                        // selection's shorter side: an 80 × 40 selection with minFeature 1 gives
                        // max(3, 5) = 5.
                        double spacing = Math.max(context.minFeature() * 3.0,
                                Math.min(selectionBounds.width(), selectionBounds.height()) / 8.0);
                        paths = AssistantGeometry.paths(new AssistantCommand.Pattern(
                                type, selectionBounds, spacing, AssistantIntent.onLine), g);
                    }
                    if (paths.isEmpty()) {
                        results.add(new AssistantConversation.ToolResult(d.call(), "failed: nothing to draw"));
                        continue;
                    }
                    p.paths.addAll(paths);
                    p.annotations.add(new GroupAnnotation(g, "", AssistantIntent.onLine,
                            m.action().rawValue() + " of the selection"));
                    for (VectorPath q : paths) createdPaths.add(q.id);
                    createdGroups.add(g);
                    changed = true;
                    int count = paths.size();
                    pending.add(new PendingResult(d.call(), gs ->
                            "created " + label(gs, g) + ": " + count + " paths"));
                }
            } else if (cmd instanceof AssistantCommand.TransformGroup tg) {
                // Only a selection reference gathers paths, so transforming the selection moves it
                // as one new group; named groups are used as they are.
                List<SceneGroup> targets = resolveTargets.apply(List.of(tg.ref()), isSelectionRef(tg.ref()));
                if (targets.isEmpty()) {
                    results.add(new AssistantConversation.ToolResult(d.call(), "failed: no group “" + tg.ref() + "”"));
                    note("I couldn't find “" + tg.ref() + "” to change.");
                    continue;
                }
                for (SceneGroup target : targets) {
                    java.util.Set<UUID> ids = new java.util.HashSet<>(target.pathIDs());
                    List<VectorPath> before = new java.util.ArrayList<>();
                    for (VectorPath q : p.paths) if (ids.contains(q.id)) before.add(q);
                    if (before.isEmpty()) continue;
                    // The matrix is built from the target's paths as they were before the move.
                    p.transformVectors(ids, AssistantGeometry.matrix(before, tg));
                    // Keep an editable text block in step with its outlines.
                    for (TextBlock b : p.textBlocks) {
                        // A text block shares its id with its group. Its cap height scales with
                        // the outlines, and its origin goes through a transform built around the
                        // centre of the old bounds, so later edits of the text stay where the
                        // outlines are.
                        if (!b.id.equals(target.id())) continue;
                        b.capHeight *= tg.scale();
                        Rect2 bb = Rect2.empty;
                        for (VectorPath q : before) bb = bb.union(q.bounds());
                        Vec2 c = bb.center();
                        Transform2D mt = Transform2D.translation(tg.dx(), tg.dy())
                                .concatenating(Transform2D.translation(c.x(), c.y()))
                                .concatenating(Transform2D.rotation(tg.rotationDeg() * Math.PI / 180.0))
                                .concatenating(Transform2D.scale(tg.scale(), tg.scale()))
                                .concatenating(Transform2D.translation(-c.x(), -c.y()));
                        b.origin = mt.apply(b.origin);
                        break;
                    }
                    // These paths become the selection when the reply creates no new paths.
                    for (VectorPath q : before) touched.add(q.id);
                    changed = true;
                }
                pending.add(new PendingResult(d.call(), gs -> "adjusted " + finalLabels(targets, gs)));
            } else if (cmd instanceof AssistantCommand.DeleteGroup del) {
                // Deletion resolves references directly without gathering, so it never creates a
                // group. Paths are removed from the copy and from every toolpath that used them.
                List<SceneGroup> targets = AssistantScene.resolve(del.ref(), groups, lastGroupIDs);
                if (targets.isEmpty()) {
                    results.add(new AssistantConversation.ToolResult(d.call(), "failed: no group “" + del.ref() + "”"));
                    continue;
                }
                java.util.Set<UUID> ids = new java.util.HashSet<>();
                for (SceneGroup g : targets) ids.addAll(g.pathIDs());
                p.paths.removeIf(q -> ids.contains(q.id));
                for (com.evmevik.burin.core.ToolpathSpec s : p.toolpaths) s.pathIDs.removeIf(ids::contains);
                changed = true;
                results.add(new AssistantConversation.ToolResult(d.call(), "deleted " + labels(targets)));
            } else if (cmd instanceof AssistantCommand.SuggestToolpath s) {
                // Suggestions always gather loose paths into a group, so every suggestion stores
                // group ids that drafts() can later expand to paths.
                List<SceneGroup> targets = resolveTargets.apply(s.refs(), true);
                if (targets.isEmpty()) {
                    String named = String.join(", ", s.refs());
                    results.add(new AssistantConversation.ToolResult(d.call(), "failed: no group “" + named + "”"));
                    note("I couldn't find “" + named + "” to plan a toolpath for.");
                    continue;
                }
                for (SceneGroup g : targets) touched.addAll(g.pathIDs());
                List<UUID> ids = new java.util.ArrayList<>();
                for (SceneGroup g : targets) ids.add(g.id());
                Suggestion suggestion = new Suggestion(s, ids);
                // Stored in the model-wide list used by createToolpathsFromIntents() and in this
                // turn's list, which is attached to the reply item.
                suggestions.add(suggestion);
                turnSuggestions.add(suggestion);
                pending.add(new PendingResult(d.call(), gs ->
                        "noted: " + s.intent().label() + " for " + finalLabels(targets, gs)
                        + "; the user creates toolpaths with “Make Toolpaths for These” under your reply"));
            } else {
                // Any other command is shape geometry in a new group. Text also gets an editable
                // block that shares the group id.
                UUID g = UUID.randomUUID();
                TextBlock block = null;
                List<VectorPath> paths;
                if (cmd instanceof AssistantCommand.Text t) {
                    TextOutlines to = textOutlines(t, g);
                    block = to.block();
                    paths = TextGeometry.letterPaths(to.loops(), g);
                } else {
                    paths = AssistantGeometry.paths(cmd, g);
                }
                if (paths.isEmpty()) {
                    note(cmd.summary() + " produced no usable shape.");
                    results.add(new AssistantConversation.ToolResult(d.call(), "failed: no geometry"));
                    continue;
                }
                p.paths.addAll(paths);
                if (block != null) p.textBlocks.add(block);
                AssistantIntent intent = cmd.intent();
                p.annotations.add(new GroupAnnotation(g, "", intent != null ? intent : AssistantIntent.none,
                        cmd.summary()));
                for (VectorPath q : paths) createdPaths.add(q.id);
                createdGroups.add(g);
                changed = true;
                // Counts closed and open paths and their joint bounds for the result, such as
                // "created X: summary, 3 closed, 1 open, box x 10–50 y 5–25".
                int closed = 0; Rect2 b = Rect2.empty;
                for (VectorPath q : paths) { if (q.closed()) closed++; b = b.union(q.bounds()); }
                int open = paths.size() - closed;
                int closedCount = closed;
                Rect2 box = b;
                String summary = cmd.summary();
                pending.add(new PendingResult(d.call(), gs ->
                        "created " + label(gs, g) + ": " + summary + ", " + closedCount + " closed"
                        + (open > 0 ? ", " + open + " open" : "")
                        + ", box x " + mm(box.minX()) + "–" + mm(box.maxX()) + " y "
                        + mm(box.minY()) + "–" + mm(box.maxY()) + callNotes));
            }
            if (!d.notes().isEmpty()) {
                note(cmd.summary() + ": " + String.join("; ", d.notes()) + ".");
            }
        }

        // Gathering paths into a group counts as a change even when nothing was drawn, so the new
        // group is committed.
        if (grouped[0]) changed = true;

        if (changed) {
            // Fill in the labels of new annotations.
            Map<UUID, String> labels = new java.util.HashMap<>();
            // Labels come from the copy with an empty selection and are written only into
            // annotations that still have none.
            for (SceneGroup g : AssistantScene.groups(p, java.util.Set.of())) labels.put(g.id(), g.label());
            for (GroupAnnotation a : p.annotations) {
                if (a.label.isEmpty()) a.label = labels.getOrDefault(a.id, "");
            }
            String flat = prompt.replace("\n", " ");
            // A 50-code-point prompt gives "AI: " plus its first 40 code points and "…"; newlines
            // become spaces.
            String label = "AI: " + prefix(flat, 40)
                    + (prompt.codePointCount(0, prompt.length()) > 40 ? "…" : "");
            final Project result = p;
            // assign copies the finished copy into the project that mutate hands over, making this
            // reply one undo step under that label.
            app.mutate(label, q -> assign(q, result));
            // Newly created paths are selected; if none were created, the paths the commands
            // changed are selected instead.
            app.setSelection(new LinkedHashSet<>(createdPaths.isEmpty() ? touched : createdPaths));
            app.viewMode = ViewMode.design;
            if (!createdGroups.isEmpty()) {
                // Changes only when this reply created groups, so a reply that only moves or
                // deletes keeps the earlier last groups.
                lastGroupIDs = createdGroups;
            }
        }
        // The reply item keeps the created groups that carry an intent, plus this turn's
        // suggestions; both feed its toolpath actions.
        for (AssistantChatItem item : items) {
            if (!item.id.equals(replyID)) continue;
            java.util.Set<UUID> made = new java.util.HashSet<>(createdGroups);
            for (GroupAnnotation a : p.annotations) {
                if (made.contains(a.id) && a.intent != AssistantIntent.none) item.intentGroupIDs.add(a.id);
            }
            item.suggestions.addAll(turnSuggestions);
        }
        // Read from the live project after mutate, so labels match what the user sees. The pending
        // results fall back to the target's own label, or to "group".
        List<SceneGroup> finalGroups = AssistantScene.groups(app.project(), java.util.Set.of());
        for (PendingResult pd : pending) {
            results.add(new AssistantConversation.ToolResult(pd.call(), pd.make().apply(finalGroups)));
        }
        // Put the results back in call order.
        Map<String, Integer> order = new java.util.HashMap<>();
        List<ToolCall> all = new java.util.ArrayList<>(reply.toolCalls);
        for (ExtraTurn e : extraTurns) all.addAll(e.reply().toolCalls);
        // putIfAbsent keeps the first position of a repeated id, and an id absent from all calls
        // sorts as position 0. List.sort is stable, so ties keep their insertion order.
        for (int k = 0; k < all.size(); k++) order.putIfAbsent(all.get(k).id(), k);
        results.sort(java.util.Comparator.comparingInt(tr ->
                order.getOrDefault(tr.call().id(), 0)));
        // Recording happens after sorting, so the stored history lists results in call order.
        recordTurns(prompt, attachments, reply, results, extraTurns, chain);
        // When the BURIN_ASSISTANT_LOG environment variable is set to any value, each tool result
        // and the undo label, selection size and bounds are printed to standard error.
        if (System.getenv("BURIN_ASSISTANT_LOG") != null) {
            for (AssistantConversation.ToolResult r : results) {
                System.err.println("assistant: " + r.call().name() + " → " + r.result());
            }
            System.err.println("assistant: undo=" + (app.undoLabel() != null ? app.undoLabel() : "-")
                    + " selection=" + app.selection().size()
                    + " bounds=" + app.selectionBounds());
        }
        return changed;
    }

    /** Copies every project field of {@code from} into {@code into}. */
    private static void assign(Project into, Project from) {
        // Every field is assigned from a copy of from; a Project field not listed here keeps the
        // mutated project's previous value.
        Project c = from.copy();
        into.formatVersion = c.formatVersion; into.projectID = c.projectID; into.job = c.job;
        into.paths = c.paths; into.toolpaths = c.toolpaths; into.changeLog = c.changeLog;
        into.textBlocks = c.textBlocks; into.annotations = c.annotations; into.images = c.images;
        into.models = c.models; into.pluginData = c.pluginData;
    }

    /** A tool call whose result text is made once the final group labels are known. */
    private record PendingResult(ToolCall call, Function<List<SceneGroup>, String> make) {}

    private static String label(List<SceneGroup> gs, UUID g) {
        // Returns "group" when the id is not among the final groups.
        for (SceneGroup s : gs) if (s.id().equals(g)) return s.label();
        return "group";
    }

    private static String labels(List<SceneGroup> gs) {
        // Uses each group's label as resolved before the edits.
        List<String> out = new java.util.ArrayList<>();
        for (SceneGroup g : gs) out.add(g.label());
        return String.join(", ", out);
    }

    private static String finalLabels(List<SceneGroup> targets, List<SceneGroup> gs) {
        // Each target keeps its earlier label unless the final groups hold the same id with a
        // newer label.
        List<String> out = new java.util.ArrayList<>();
        for (SceneGroup t : targets) {
            String l = t.label();
            for (SceneGroup g : gs) if (g.id().equals(t.id())) { l = g.label(); break; }
            out.add(l);
        }
        return String.join(", ", out);
    }

    /** The first {@code n} code points of {@code s}. */
    public static String prefix(String s, int n) {
        // Counts code points, so a surrogate pair is never split: prefix("abcdef", 3) is "abc" and
        // prefix("ab", 3) is "ab".
        int count = s.codePointCount(0, s.length());
        if (count <= n) return s;
        return s.substring(0, s.offsetByCodePoints(0, n));
    }

    /** Annotations with a machining intent, paired with the paths in their groups. */
    public List<IntentGroup> intentGroups() {
        // Keeps only annotations that have an intent and at least one path still carrying their
        // group id, so groups whose paths were all deleted drop out.
        if (app == null) return List.of();
        Map<UUID, List<UUID>> byGroup = new java.util.HashMap<>();
        for (VectorPath q : app.project().paths) {
            if (q.groupID != null) byGroup.computeIfAbsent(q.groupID, k -> new java.util.ArrayList<>()).add(q.id);
        }
        List<IntentGroup> out = new java.util.ArrayList<>();
        for (GroupAnnotation a : app.project().annotations) {
            List<UUID> paths = byGroup.get(a.id);
            if (a.intent != AssistantIntent.none && paths != null && !paths.isEmpty()) {
                out.add(new IntentGroup(a, paths));
            }
        }
        return out;
    }

    /** Toolpath drafts for all intent groups and suggestions. */
    public List<ToolpathSpec> toolpathDrafts() { return drafts(intentGroups(), suggestions); }

    /** The intent groups one reply created. */
    public List<IntentGroup> intentGroups(AssistantChatItem reply) {
        // Filters the live intent groups by the ids stored on the reply, so groups deleted since
        // then disappear.
        java.util.Set<UUID> ids = new java.util.HashSet<>(reply.intentGroupIDs);
        List<IntentGroup> out = new java.util.ArrayList<>();
        for (IntentGroup g : intentGroups()) if (ids.contains(g.annotation().id)) out.add(g);
        return out;
    }

    /** Toolpath drafts for one reply's intent groups and suggestions. */
    public List<ToolpathSpec> toolpathDrafts(AssistantChatItem reply) {
        // Uses only this reply's suggestions, not the model-wide list.
        return drafts(intentGroups(reply), reply.suggestions);
    }

    /**
     * Whether a finished assistant reply has intent groups, or suggestions with an intent whose groups
     * still exist.
     */
    public boolean hasIntents(AssistantChatItem reply) {
        if (app == null) return false;
        // Streaming and non-assistant items never offer actions.
        if (reply.kind != AssistantChatItem.Kind.assistant || reply.streaming) return false;
        if (!intentGroups(reply).isEmpty()) return true;
        // Group ids, and ids of ungrouped paths.
        java.util.Set<UUID> groups = new java.util.HashSet<>();
        for (VectorPath q : app.project().paths) {
            if (q.groupID != null) groups.add(q.groupID); else groups.add(q.id);
        }
        // A suggestion counts only if it has an intent and at least one of its ids is still a
        // group id or an ungrouped path id.
        for (Suggestion s : reply.suggestions) {
            if (s.suggestion().intent() == AssistantIntent.none) continue;
            for (UUID g : s.groups()) if (groups.contains(g)) return true;
        }
        return false;
    }

    /**
     * Builds one toolpath draft per intent from the given intent groups and suggestions, using the best
     * matching bit on hand.
     */
    private List<ToolpathSpec> drafts(final List<IntentGroup> declared, final List<Suggestion> suggestions) {
        // Collects path ids per intent, maps each intent to a toolpath kind and strategy, picks a
        // bit, and numbers and configures one draft spec per intent.
        if (app == null) return List.of();
        // Path ids per intent, in first-seen order.
        Map<AssistantIntent, List<UUID>> members = new java.util.HashMap<>();
        List<AssistantIntent> order = new java.util.ArrayList<>();
        // Adds ids to an intent's list without duplicates, in first-seen order. Intents are
        // ordered by first appearance, so declared groups come before suggestions.
        java.util.function.BiConsumer<AssistantIntent, List<UUID>> add = (groupIntent, groupIDs) -> {
            if (groupIntent == AssistantIntent.none || groupIDs.isEmpty()) return;
            if (!members.containsKey(groupIntent)) order.add(groupIntent);
            List<UUID> list = members.computeIfAbsent(groupIntent, k -> new java.util.ArrayList<>());
            java.util.Set<UUID> seen = new java.util.HashSet<>(list);
            for (UUID id : groupIDs) if (seen.add(id)) list.add(id);
        };
        for (IntentGroup g : declared) add.accept(g.annotation().intent, g.pathIDs());
        // Suggestions name groups, or single ungrouped paths; resolve them to existing paths.
        java.util.Set<UUID> existing = new java.util.HashSet<>();
        java.util.Map<UUID, List<UUID>> groupPaths = new java.util.HashMap<>();
        for (VectorPath q : app.project().paths) {
            existing.add(q.id);
            if (q.groupID != null) groupPaths.computeIfAbsent(q.groupID, k -> new java.util.ArrayList<>()).add(q.id);
        }
        for (Suggestion s : suggestions) {
            List<UUID> ids = new java.util.ArrayList<>();
            for (UUID g : s.groups()) {
                List<UUID> paths = groupPaths.get(g);
                // A suggestion id may be a group id, an ungrouped path id, or gone; gone ids add
                // nothing.
                if (paths == null) paths = existing.contains(g) ? List.of(g) : List.of();
                for (UUID id : paths) if (existing.contains(id)) ids.add(id);
            }
            add.accept(s.suggestion().intent(), ids);
        }
        List<Tool> tools = app.toolsForMaterialOrAll();
        // No bits at all means no drafts.
        if (tools.isEmpty()) return java.util.List.of();
        JobSetup job = app.project().job;

        List<ToolpathSpec> out = new java.util.ArrayList<>();
        for (AssistantIntent intent : order) {
            List<UUID> ids = members.get(intent);
            if (ids == null || ids.isEmpty()) continue;
            ToolpathKind kind;
            // Intents without a toolpath kind are skipped.
            switch (intent) {
                case cutThrough, onLine -> kind = ToolpathKind.profile;
                case vcarve -> kind = ToolpathKind.vcarve;
                case pocket -> kind = ToolpathKind.pocket;
                case texture -> kind = TextureStrategy.kindID;
                case reliefRough -> kind = Relief3DRoughingStrategy.kindID;
                case reliefFinish -> kind = Relief3DFinishingStrategy.kindID;
                case reliefDetail -> kind = Relief3DDetailStrategy.kindID;
                default -> { continue; }
            }
            if (intent.isRelief()) {
                // Relief toolpaths only apply to placed model frames.
                ids = modelFrameIDs(ids, app.project());
                if (ids.isEmpty()) continue;
            }
            ToolpathStrategy strategy = app.plugins.toolpaths.strategy(kind);
            // A kind with no installed strategy is skipped.
            if (strategy == null) continue;

            AssistantCommand.SuggestToolpath suggestion = null;
            // The first suggestion with this intent supplies the tool type, pattern, tile size and
            // depth.
            for (Suggestion s : suggestions) if (s.suggestion().intent() == intent) { suggestion = s.suggestion(); break; }

            // Bit choice: the wanted type, then its ball-nose sibling, then any non-laser bit, then the first.
            ToolType wanted = strategy.preferredToolType() != null ? strategy.preferredToolType() : ToolType.endMill;
            if (suggestion != null && suggestion.toolType() != null) {
                // An unknown tool-type string leaves the strategy's preferred type.
                ToolType t = ToolType.fromRawValue(suggestion.toolType());
                if (t != null) wanted = t;
            }
            ToolType alternate = wanted == ToolType.ballNose ? ToolType.taperedBallNose
                    : (wanted == ToolType.taperedBallNose ? ToolType.ballNose : null);
            Tool tool = null;
            // When a ball nose is wanted but only a tapered one is on hand, the second pass picks
            // it. Failing that, the first non-laser bit is used, and only then the first bit of
            // any kind.
            for (Tool t : tools) if (tool == null && t.type == wanted) tool = t;
            if (alternate != null) for (Tool t : tools) if (tool == null && t.type == alternate) tool = t;
            for (Tool t : tools) if (tool == null && !t.isLaser()) tool = t;
            if (tool == null) tool = tools.get(0);

            // Number the draft after existing toolpaths and drafts of the same kind.
            int count = 1;
            // Two profile toolpaths in the project plus one profile draft already made here give
            // count 4.
            for (com.evmevik.burin.core.ToolpathSpec s : app.project().toolpaths) if (s.kind.equals(kind)) count++;
            for (com.evmevik.burin.core.ToolpathSpec s : out) if (s.kind.equals(kind)) count++;
            ToolpathSpec spec = strategy.defaultSpec("AI " + strategy.label() + " " + count, tool, ids, job);
            switch (intent) {
                // Cutting through works on the outside of the shape at the full material
                // thickness.
                case cutThrough -> { spec.side = ProfileSide.outside; spec.cutDepth = job.thickness; }
                case onLine -> { spec.side = ProfileSide.on;
                                 // On-line cuts follow the line itself, with a fixed depth that
                                 // depends only on the job units.
                                 spec.cutDepth = (job.units == Units.inches) ? 1.016 : 1.0; }
                default -> { }
            }
            if (intent == AssistantIntent.texture) {
                // The pattern is copied only when TexturePattern recognises it. sanitize then
                // checks every parameter against the strategy's definitions.
                if (suggestion != null && suggestion.pattern() != null
                        && TexturePattern.fromRawValue(suggestion.pattern()) != null) {
                    spec.parameters.set(TextureStrategy.pattern.key(), suggestion.pattern());
                }
                if (suggestion != null && suggestion.tileSize() != null) {
                    spec.parameters.set(TextureStrategy.tileSize.key(), suggestion.tileSize().doubleValue());
                }
                // Texture depth is capped at half the material thickness.
                if (suggestion != null && suggestion.depth() != null && suggestion.depth() > 0) {
                    // A depth of 12 on 18-thick stock becomes 9.
                    spec.parameters.set(TextureStrategy.depth.key(),
                            Math.min(suggestion.depth().doubleValue(), job.thickness / 2.0));
                }
                spec.parameters.sanitize(strategy.parameters());
            } else if (suggestion != null && suggestion.depth() != null && suggestion.depth() > 0 && !intent.isRelief()) {
                // Other non-relief depths are capped at the full thickness, so 25 on 18-thick
                // stock becomes 18; a missing or non-positive depth keeps the strategy default.
                spec.cutDepth = Math.min(suggestion.depth().doubleValue(), job.thickness);
            }
            out.add(spec);
        }
        return out;
    }

    /** The ids that are placed model frames or belong to a group containing one. */
    public static List<UUID> modelFrameIDs(List<UUID> ids, Project project) {
        // An id is kept if it is a placed model's frame path, or a path whose group contains a
        // frame. Ids not found among the paths are dropped, and the input order is kept.
        java.util.Set<UUID> frames = new java.util.HashSet<>();
        for (PlacedModel m : project.models) frames.add(m.frameID);
        java.util.Set<UUID> frameGroups = new java.util.HashSet<>();
        java.util.Map<UUID, VectorPath> byID = new java.util.HashMap<>();
        for (VectorPath q : project.paths) {
            byID.putIfAbsent(q.id, q);
            if (frames.contains(q.id) && q.groupID != null) frameGroups.add(q.groupID);
        }
        List<UUID> out = new java.util.ArrayList<>();
        for (UUID id : ids) {
            VectorPath q = byID.get(id);
            if (q != null && (frames.contains(q.id)
                    || (q.groupID != null && frameGroups.contains(q.groupID)))) out.add(id);
        }
        return out;
    }

    /** Whether a reply offers toolpath or relief actions. */
    public boolean hasActions(AssistantChatItem reply) {
        // Relief results attached to the reply count as actions even when no intent groups remain.
        return hasIntents(reply)
                || !reply.reliefs.isEmpty();
    }

    /** Makes the groups holding newly placed model frames the last groups, so "that" refers to them. */
    public void modelPlaced(List<UUID> frameIDs) {
        // Finds the scene groups that contain each frame and makes them the last groups. When none
        // match, the earlier last groups stay.
        if (app == null || frameIDs.isEmpty()) return;
        List<UUID> ids = new java.util.ArrayList<>();
        for (SceneGroup g : AssistantScene.groups(app.project(), java.util.Set.of())) {
            for (UUID f : frameIDs) if (g.pathIDs().contains(f)) { ids.add(g.id()); break; }
        }
        if (!ids.isEmpty()) lastGroupIDs = ids;
    }

    private AssistantReliefResult relief(UUID id) {
        // Searches reliefs on every transcript item; returns null after clear() or for an unknown
        // id.
        for (AssistantChatItem i : items) for (AssistantReliefResult r : i.reliefs) {
            if (r.id.equals(id)) return r;
        }
        return null;
    }

    /** Sets a relief's smoothing and remembers it as the preference. */
    public void setReliefSmoothing(UUID id, double value) {
        // Changes the result object in place. The stored preference is written unless hookActive
        // is set.
        AssistantReliefResult r = relief(id);
        if (r == null) return;
        r.smoothing = value;
        if (!hookActive) defaults.set("relief.smoothing", value);
        changed();
    }

    /** Prepares the relief's model import on a background thread, then hands it to the app. */
    public void useRelief(UUID id) {
        AssistantReliefResult r = relief(id);
        // The preparing flag refuses a second request while one is in flight, and the view is
        // refreshed to show it.
        if (app == null || r == null || r.preparing) return;
        r.preparing = true; changed();
        AppModel app = this.app;
        // ReliefGeneration.modelImport runs off the UI thread. The import and the cleared flag are
        // handed back through the UI executor.
        Thread t = new Thread(() -> {
            CarvingImport.ModelImport pending =
                    ReliefGeneration.modelImport(r);
            app.ui.execute(() -> {
                r.preparing = false;
                app.modelImport = pending;
                app.changed();
            });
        }, "burin-relief-smoothing");
        t.setDaemon(true);
        t.start();
    }

    /** Drafts toolpaths from all intents and presents them for review one at a time. */
    public void createToolpathsFromIntents() {
        if (app == null) return;
        present(toolpathDrafts());
    }

    /** Drafts toolpaths from one reply's intents and presents them for review. */
    public void createToolpathsFromIntents(AssistantChatItem reply) {
        if (app == null) return;
        present(toolpathDrafts(reply));
    }

    private void present(List<ToolpathSpec> drafts) {
        // An empty result is explained by an empty tool library when that is the cause, otherwise
        // by the lack of intent groups.
        if (drafts.isEmpty()) {
            note(app.toolLibrary.tools().isEmpty()
                    ? "The Tool Library is empty; add a bit first."
                    : "No AI groups with a machining intent are on the material.");
            changed();
            return;
        }
        // A new batch replaces any drafts still queued from an earlier request.
        draftQueue.clear();
        draftQueue.addAll(drafts);
        List<String> names = new java.util.ArrayList<>();
        for (ToolpathSpec s : drafts) names.add(s.name);
        note("Review " + drafts.size() + " toolpath draft" + (drafts.size() == 1 ? "" : "s")
                + ": " + String.join(", ", names) + ". Nothing is cut or saved until you confirm each one.");
        presentNextDraft();
        changed();
    }

    /** Opens the next queued draft when no draft is being reviewed. */
    public void presentNextDraft() {
        // Only one draft is open at a time. Calling this again after the open draft closes shows
        // the next queued one.
        if (app == null || app.toolpathDraft != null || draftQueue.isEmpty()) return;
        app.toolpathDraft = new ToolpathDraft(draftQueue.remove(0), true, null);
        app.changed();
    }

    /** A plain-language reason for a generation failure. */
    public static String shortReason(Throwable error) {
        // Only HTTP errors from image generation get plain wording: 401 and 403 point to the key
        // setting, 402 means no credit, and 429 mentions a payment method when the detail says
        // "payment". Everything else uses the exception message.
        if (error instanceof ImageGenerationError e
                && e.kind == ImageGenerationError.Kind.http) {
            switch (e.status) {
                case 401, 403 -> { return "the image provider rejected the API key (Settings → AI → AI Images)"; }
                case 402 -> { return "the image provider account is out of credit"; }
                case 429 -> {
                    String m = e.detail != null ? e.detail : "";
                    return m.toLowerCase(java.util.Locale.ROOT).contains("payment")
                            ? "the image provider is throttling requests until a payment method is added"
                            : "the image provider is throttling requests"; }
                default -> {}
            }
        }
        return message(error);
    }

    /** The first five words of a prompt, punctuation trimmed. */
    public static String shortName(String prompt) {
        // "Draw a bold oak leaf, veins showing" keeps five words, trims the trailing comma, and
        // adds "…" because there were seven: "Draw a bold oak leaf…".
        List<String> words = new java.util.ArrayList<>();
        for (String w : prompt.split(" ")) if (!w.isEmpty()) words.add(w);
        String head = String.join(" ", words.subList(0, Math.min(5, words.size())));
        head = trim(head, ",.;:");
        return words.size() > 5 ? head + "…" : head;
    }

    /**
     * Strips the listed characters from both ends only; inner ones stay.
     */
    private static String trim(String s, String chars) {
        int a = 0, b = s.length();
        while (a < b && chars.indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && chars.indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b);
    }

    /** A measurement in millimeters, rounded to tenths. */
    public static String mm(double v) {
        // Scales by ten, rounds through CFormat and divides back, so 12.345 becomes 12.3 before
        // formatting.
        return com.evmevik.burin.core.CFormat.g(com.evmevik.burin.core.CFormat.rounded(v * 10) / 10.0);
    }

    /** The pattern a prompt asks for; the default is the grid. */
    public static AssistantCommand.PatternType patternType(String prompt) {
        // Checks run in this order, so "hex diamond" gives hexagon, "crosshatch" gives diamond,
        // "waves" gives wave, and anything else, including null, gives grid.
        String p = (prompt != null ? prompt : "").toLowerCase(java.util.Locale.ROOT);
        if (p.contains("hex") || p.contains("honeycomb")) return AssistantCommand.PatternType.hexagon;
        if (p.contains("diamond") || p.contains("cross")) return AssistantCommand.PatternType.diamond;
        if (p.contains("wave")) return AssistantCommand.PatternType.wave;
        return AssistantCommand.PatternType.grid;
    }

    /** The outlines of a text command and the editable text block that matches them. */
    public record TextOutlines(List<com.evmevik.burin.core.curves.PathCurve> loops, TextBlock block) {}

    /** Outlines a text command; an unknown or missing font falls back to Helvetica. */
    public static TextOutlines textOutlines(AssistantCommand.Text t, UUID group) {
        // The requested font is matched to an installed family ignoring case, and the installed
        // spelling is used; no match keeps Helvetica.
        List<String> available = TextGeometry.fontFamilies();
        String family = "Helvetica";
        if (t.font() != null) {
            for (String f : available) {
                if (f.equalsIgnoreCase(t.font())) { family = f; break; }
            }
        }
        // An unknown or missing alignment becomes left.
        TextAlignment alignment = TextAlignment.fromRawValue(t.align());
        if (alignment == null) alignment = TextAlignment.left;
        TextGeometry.Face font = TextGeometry.font(family, t.bold(), t.italic(), t.capHeight());
        double width = 0;
        // The width is that of the widest line, measured with the same face the outlines use.
        for (String line : TextGeometry.lines(t.text())) {
            width = Math.max(width, TextGeometry.glyphs(line, font).width());
        }
        // Centred text with anchor x 50 and width 30 starts at 35; right-aligned text starts at
        // 20.
        double originX = switch (alignment) {
            case left -> t.anchor().x();
            case center -> t.anchor().x() - width / 2;
            case right -> t.anchor().x() - width;
        };
        Vec2 origin = new Vec2(originX, t.anchor().y());
        List<com.evmevik.burin.core.curves.PathCurve> loops = TextGeometry.outlines(
                t.text(), family, t.bold(), t.italic(),
                t.capHeight(), alignment, origin);
        // The block keeps the same family, style, cap height, alignment and origin as the
        // outlines, so re-editing the text reproduces them in place.
        TextBlock block = new TextBlock(group, t.text(), family, t.bold(), t.italic(),
                t.capHeight(), alignment.rawValue(), origin);
        return new TextOutlines(loops, block);
    }
}
