package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.RunSheet;
import com.evmevik.burin.core.RunSheetHeader;
import com.evmevik.burin.core.RunSheetStep;
import com.evmevik.burin.core.RunStep;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.machine.JobTimeText;

import java.util.ArrayList;
import java.util.List;

import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Window;

// Turns a Run Sheet into plain text or a printout.
//
// The page model is a list of styled lines, each measured on its own Text
// node, so a line never straddles a page break; each page is a Group.
public final class RunSheetPrinter {

    private RunSheetPrinter() {}

    // The whole sheet as plain text: header, steps, notes and the user's own
    // steps.
    public static String text(RunSheetHeader header, List<RunSheetStep> steps,
                              RunSheet sheet) {
        List<String> out = new ArrayList<>(List.of("Run Sheet: " + header.jobName(),
                header.material(), header.zero()));
        if (!header.machine().isEmpty()) out.add(header.machine());
        if (!header.fields().isEmpty()) out.add("Fields: " + header.fields());
        out.add("");
        // The step ids let extra steps anchored to a step not in this list still be placed; user
        // steps before the first step go out first.
        List<String> ids = new ArrayList<>();
        for (RunSheetStep s : steps) ids.add(s.id());
        extra(out, sheet, null, ids);
        for (int i = 0; i < steps.size(); i++) {
            RunSheetStep s = steps.get(i);
            out.add("[" + (sheet.done.contains(s.id()) ? "x" : " ") + "] "
                    + (i + 1) + ". " + s.title());
            out.add("    " + detail(s));
            for (String l : s.lines()) out.add("    " + l);
            for (String l : RunSheet.lines(sheet.note(s.id())))
                out.add("    Note: " + l);
            out.add("");
            // Extra steps anchored to this step follow its blank separator line.
            extra(out, sheet, s.id(), ids);
        }
        return String.join("\n", out);
    }

    // The user's own steps anchored after the step {@code after} (null: before
    // the first step).
    private static void extra(List<String> out, RunSheet sheet, String after,
                              List<String> ids) {
        for (RunStep e : sheet.extraSteps(after, ids)) {
            out.add("[ ] " + (e.title.isEmpty() ? "Step" : e.title));
            for (String l : RunSheet.lines(e.text)) out.add("    " + l);
            out.add("");
        }
    }

    // The line under a step's title: the tools, the toolpaths and the
    // estimated time.
    private static String detail(RunSheetStep s) {
        List<String> bits = new ArrayList<>();
        for (Tool t : s.tools()) bits.add(t.shortName());
        // With no tools the line starts with the separator, e.g. " · Profile 1"; the time is left
        // off when it is zero or less.
        return String.join(", then ", bits) + " · "
                + String.join(", ", s.toolpathNames())
                + (s.seconds() > 0 ? " · " + JobTimeText.about(s.seconds()) : "");
    }

    // One printable line: text, font, color, indent and space below.
    private record Line(String text, Font font, Color color, double indent,
                        double after) {}

    // The sheet as styled lines.
    static List<Line> styled(RunSheetHeader header, List<RunSheetStep> steps,
                             RunSheet sheet) {
        Font body = Font.font("System", 11);
        Font bold = Font.font("System", FontWeight.BOLD, 12);
        Font title = Font.font("System", FontWeight.BOLD, 18);
        Color black = Color.BLACK, gray = Color.DARKGRAY.darker();
        List<Line> out = new ArrayList<>();
        out.add(new Line("Run Sheet: " + header.jobName(), title, black, 0, 6));
        out.add(new Line(header.material(), body, black, 0, 2));
        out.add(new Line(header.zero(), body, gray, 0, 2));
        if (!header.machine().isEmpty())
            out.add(new Line(header.machine(), body, gray, 0, 2));
        if (!header.fields().isEmpty())
            out.add(new Line("Fields: " + header.fields(), body, black, 0, 2));
        out.add(new Line("", body, black, 0, 8));
        List<String> ids = new ArrayList<>();
        for (RunSheetStep s : steps) ids.add(s.id());
        // Same order as text(): header, unanchored extra steps, then each step followed by its own
        // extra steps, so print and plain text agree.
        extraStyled(out, sheet, null, ids, bold, body);
        for (int i = 0; i < steps.size(); i++) {
            RunSheetStep s = steps.get(i);
            out.add(new Line((sheet.done.contains(s.id()) ? "☑" : "☐")
                    + "  " + (i + 1) + ". " + s.title(), bold, black, 0, 2));
            out.add(new Line(detail(s), body, gray, 22, 2));
            for (String l : s.lines())
                out.add(new Line(l, body, gray, 22, 2));
            for (String l : RunSheet.lines(sheet.note(s.id())))
                out.add(new Line("Note: " + l, body, black, 22, 2));
            out.add(new Line("", body, black, 0, 6));
            extraStyled(out, sheet, s.id(), ids, bold, body);
        }
        return out;
    }

    private static void extraStyled(List<Line> out, RunSheet sheet,
                                    String after, List<String> ids,
                                    Font bold, Font body) {
        for (RunStep e : sheet.extraSteps(after, ids)) {
            out.add(new Line("☐  " + (e.title.isEmpty() ? "Step" : e.title),
                    bold, Color.BLACK, 0, 2));
            for (String l : RunSheet.lines(e.text))
                out.add(new Line(l, body, Color.BLACK, 22, 2));
            out.add(new Line("", body, Color.BLACK, 0, 6));
        }
    }

    // Greedy page breaking: a line starts a new page when it would overflow
    // one that already has content (a line taller than the page gets a page
    // of its own). Line heights are measured, never estimated.
    static List<Group> pages(List<Line> lines, double width, double height) {
        List<Group> pages = new ArrayList<>();
        Group page = new Group();
        double y = 0;
        for (Line l : lines) {
            // An empty line is drawn as a single space so it still measures one line of height; an
            // empty Text would add only its space below.
            Text t = new Text(l.text().isEmpty() ? " " : l.text());
            t.setFont(l.font());
            t.setFill(l.color());
            // The wrap width never drops below 40, so a deep indent on a narrow page still gives
            // the Text room to lay out instead of wrapping at every character.
            t.setWrappingWidth(Math.max(40, width - l.indent()));
            double h = t.getLayoutBounds().getHeight();
            // Breaking only when y > 0 lets a line taller than the page sit alone on a fresh page
            // instead of looping forever on empty pages.
            if (y > 0 && y + h > height) {
                pages.add(page);
                page = new Group();
                y = 0;
            }
            t.setX(l.indent());
            // Text is placed by its baseline, so the baseline offset is added to put the top of
            // the line at y.
            t.setY(y + t.getBaselineOffset());
            page.getChildren().add(t);
            y += h + l.after();
        }
        // A trailing empty page is dropped, but an empty input still yields one blank page so the
        // caller always has something to print.
        if (!page.getChildren().isEmpty() || pages.isEmpty()) pages.add(page);
        return pages;
    }

    // Open a print dialog (parented to {@code owner}) and print nothing but
    // the sheet.
    public static void print(Window owner, RunSheetHeader header,
                             List<RunSheetStep> steps, RunSheet sheet) {
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) return;            // no print service on this system
        job.getJobSettings().setJobName("Run Sheet: " + header.jobName());
        // Returning when the dialog is dismissed leaves the job neither ended nor cancelled.
        if (!job.showPrintDialog(owner)) return;
        PageLayout layout = job.getJobSettings().getPageLayout();
        double inset = 36;                  // 0.5" from the printable edge
        double width = layout.getPrintableWidth() - 2 * inset;
        double height = layout.getPrintableHeight() - 2 * inset;
        boolean ok = true;
        for (Group page : pages(styled(header, steps, sheet), width, height)) {
            page.setTranslateX(inset);
            page.setTranslateY(inset);
            // A page that fails to print stops the loop and the job is cancelled rather than
            // ended, so a partial printout is not sent as finished.
            if (!job.printPage(layout, page)) { ok = false; break; }
        }
        if (ok) job.endJob();
        else job.cancelJob();
    }
}
