// Stand-in for JEI's IIconButtonController: the behaviour of an icon button on a recipe layout.
package mezz.jei.api.gui.buttons;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.inputs.IJeiUserInput;

public interface IIconButtonController {

    /** True when the press is handled. */
    boolean onPress(IJeiUserInput input);

    void initState(IButtonState state);

    /** Called every frame. */
    void updateState(IButtonState state);

    void getTooltips(ITooltipBuilder tooltip);
}
