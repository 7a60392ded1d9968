package com.sellaro.terminal;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_terminal = 2131165277;

        private drawable() {}
    }

    public static final class raw {
        public static int terminal_demo = 2131492864;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int hub_unavailable = 2131558436;

        private string() {}
    }

    public static final class style {
        public static int TerminalTheme = 2131624124;

        private style() {}
    }
}
