// Stand-in for Minecraft 1.8.9's GuiIngame: the title/subtitle (read by reflection) and the chat display, printed as "[chat] ..." lines.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.IChatComponent;

public class GuiIngame extends Gui {
    private final Minecraft mc;
    private String field_175201_x = "";
    private String field_175200_y = "";
    private int titleTicks;

    public GuiIngame(Minecraft mc) {
        this.mc = mc;
    }

    /** displayTitle: a null part stays as it is; both clear after fadeIn + stay + fadeOut ticks */
    public void func_175178_a(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (title != null) field_175201_x = title;
        if (subtitle != null) field_175200_y = subtitle;
        titleTicks = fadeIn + stay + fadeOut;
    }

    /** updateTick */
    public void func_73831_a() {
        if (titleTicks > 0 && --titleTicks == 0) {
            field_175201_x = "";
            field_175200_y = "";
        }
    }

    /** Shows a chat line: colour codes stripped, a link's URL appended. */
    public void printChat(IChatComponent message) {
        String line = message.func_150260_c().replaceAll("\u00a7.?", "");
        ChatStyle style = message.func_150256_b();
        ClickEvent click = style == null ? null : style.func_150235_h();
        if (click != null && click.func_150669_a() == ClickEvent.Action.OPEN_URL) line += " <" + click.func_150668_b() + ">";
        mc.hostOut.accept("[chat] " + line);
    }
}
