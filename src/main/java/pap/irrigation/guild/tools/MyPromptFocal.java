package pap.irrigation.guild.tools;

import android.graphics.Color;

import uk.co.samuelwall.materialtaptargetprompt.extras.focals.CirclePromptFocal;

/**
 * Circle focal of the confirm prompts, whose colour the caller picks (red for delete and notify).
 * Written in Java with getColour and setColour so Kotlin callers can use both focal.colour = ...
 * and focal.setColour(...).
 */
public class MyPromptFocal extends CirclePromptFocal {
    /**
     * White until setColour is first called; getColour returns this field.
     */
    private int colour = Color.WHITE;
    /**
     * Once true it is never reset, so an instance keeps its first colour; a new colour needs a new
     * focal.
     */
    private boolean colourSet = false;

    public MyPromptFocal() {
        super();
    }

    public int getColour() {
        return colour;
    }

    /**
     * The first colour set is kept. The prompt builder sets its own focal colour (white by
     * default) when the prompt is shown, after the caller has set its colour; that later call is
     * ignored so the caller's colour stays.
     */
    @Override
    public void setColour(int colour) {
        if (colourSet) {
            return;
        }
        colourSet = true;
        this.colour = colour;
        super.setColour(colour);
    }
}
