// Stand-in for JEI's IJeiUserInput: a click or key press.
package mezz.jei.api.gui.inputs;

public interface IJeiUserInput {

    /** True when JEI only asks whether the input would be handled. */
    boolean isSimulate();
}
