// Stand-in for Minecraft 1.8.9's GuiChat: the chat input box; Enter runs a client command or sends the line, then closes.
package net.minecraft.client.gui;

import net.minecraftforge.client.ClientCommandHandler;

public class GuiChat extends GuiScreen {
    protected GuiTextField field_146415_a;
    private final String defaultText;

    public GuiChat() {
        this("");
    }

    public GuiChat(String defaultText) {
        this.defaultText = defaultText;
    }

    @Override
    public void func_73866_w_() {
        field_146415_a = new GuiTextField(0, field_146289_q, 4, field_146295_m - 12, field_146294_l - 4, 12);
        field_146415_a.func_146203_f(100);
        field_146415_a.field_146215_m = false;
        field_146415_a.func_146195_b(true);
        field_146415_a.func_146180_a(defaultText);
        field_146415_a.func_146205_d(false);
    }

    /**
     * Unlike Minecraft, sent lines go into no history, and Tab, Up and Down do no completion or
     * recall but go to the text field.
     */
    @Override
    protected void func_73869_a(char c, int key) {
        if (key == 1) {
            field_146297_k.func_147108_a(null);
        } else if (key == 28 || key == 156) {
            String s = field_146415_a.func_146179_b().trim();
            if (!s.isEmpty() && ClientCommandHandler.instance.executeCommand(field_146297_k.field_71439_g, s) == 0) {
                field_146297_k.field_71439_g.func_71165_d(s);
            }
            field_146297_k.func_147108_a(null);
        } else {
            field_146415_a.func_146201_a(c, key);
        }
    }

    @Override
    public boolean func_73868_f() { return false; }
}
