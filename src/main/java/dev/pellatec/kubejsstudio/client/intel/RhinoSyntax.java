package dev.pellatec.kubejsstudio.client.intel;

import java.util.List;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.ErrorCollector;
import org.mozilla.javascript.ast.ParseProblem;

/**
 * Syntax check with the Rhino parser, the engine KubeJS runs scripts on: the first syntax error, as
 * the engine would stop at it.
 */
public final class RhinoSyntax {

    private RhinoSyntax() {}

    /** Empty when the text parses, one ERROR marker at the first error, or null when the check could not run. */
    public static List<Diagnostics.Marker> scan(String text) {
        try {
            CompilerEnvirons env = CompilerEnvirons.ideEnvirons();
            env.setLanguageVersion(Context.VERSION_ES6);
            env.setXmlAvailable(false); // no E4X: "a.(" and "<x/>" are errors
            ErrorCollector errors = new ErrorCollector();
            new Parser(env, errors).parse(text, "script.js", 1);
            for (ParseProblem p : errors.getErrors()) {
                if (p.getType() != ParseProblem.Type.Error) continue;
                // Rows and columns come from the offset, clamped into the text.
                int off = Math.max(0, Math.min(p.getFileOffset(), text.length()));
                int lineStart = text.lastIndexOf('\n', off - 1) + 1;
                int lineEnd = text.indexOf('\n', lineStart);
                if (lineEnd < 0) lineEnd = text.length();
                int row = (int) text.substring(0, lineStart).chars().filter(c -> c == '\n').count();
                // An error at a line's end marks its last character.
                int col = Math.max(0, Math.min(off - lineStart, lineEnd - lineStart - 1));
                int len = Math.max(1, Math.min(p.getLength(), lineEnd - lineStart - col));
                // with E4X off, Rhino names the missing XML runtime for a stray "a.(" or '<'
                String msg = p.getMessage().contains("XML") ? "syntax error" : p.getMessage();
                return List.of(new Diagnostics.Marker(row, col, len, Diagnostics.Severity.ERROR, msg));
            }
            return List.of();
        } catch (Throwable t) {
            return null;
        }
    }
}
