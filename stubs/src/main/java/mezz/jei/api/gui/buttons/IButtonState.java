// Stand-in for JEI's IButtonState: the icon and visibility of an icon button.
package mezz.jei.api.gui.buttons;

import mezz.jei.api.gui.drawable.IDrawable;

public interface IButtonState {

    void setIcon(IDrawable icon);

    void setVisible(boolean visible);
}
