// Stand-in for Minecraft's chat text (host code, not served here).
package net.minecraft;

public class class_2561 {
    private final String text;
    private final class_124 formatting;

    private class_2561(String text, class_124 formatting) {
        this.text = text;
        this.formatting = formatting;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, null);
    }

    public class_2561 method_27692(class_124 formatting) {
        // Gives a copy with this one formatting in place of any earlier one, unlike Minecraft,
        // which adds it to the same text.
        return new class_2561(text, formatting);
    }

    @Override
    public String toString() {
        return text;
    }
}
