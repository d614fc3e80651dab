package com.sytatia;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int cancelBtn          = 2131230786;
        public static int emptyState         = 2131230802;
        public static int folderDropdownBtn  = 2131230806;
        public static int fpsInput           = 2131230808;
        public static int fpsSettingsGroup   = 2131230809;
        public static int fpsSettingsLabel   = 2131230810;
        public static int frameGrid          = 2131230812;
        public static int galleryCloseBtn    = 2131230813;
        public static int galleryFolderTitle = 2131230814;
        public static int galleryGrid        = 2131230815;
        public static int galleryOverlay     = 2131230816;
        public static int galleryScroll      = 2131230817;
        public static int gridContainer      = 2131230818;
        public static int gridScroll         = 2131230819;
        public static int logoText           = 2131230834;
        public static int mainArea           = 2131230835;
        public static int manualDuration     = 2131230836;
        public static int manualFrameInfo    = 2131230837;
        public static int manualNext         = 2131230838;
        public static int manualPlayPause    = 2131230839;
        public static int manualPrev         = 2131230840;
        public static int manualSave         = 2131230841;
        public static int manualSaveStatus   = 2131230842;
        public static int manualSlider       = 2131230843;
        public static int manualState        = 2131230844;
        public static int manualTime         = 2131230845;
        public static int manualVideo        = 2131230846;
        public static int modalClose         = 2131230849;
        public static int modalOpen          = 2131230850;
        public static int modalOverlay       = 2131230851;
        public static int modalText          = 2131230852;
        public static int modeAutoBtn        = 2131230853;
        public static int modeFacesBtn       = 2131230854;
        public static int modeManualBtn      = 2131230855;
        public static int perRow1Btn         = 2131230866;
        public static int perRow2Btn         = 2131230867;
        public static int perRow3Btn         = 2131230868;
        public static int perRow4Btn         = 2131230869;
        public static int perRowBar          = 2131230870;
        public static int pickBtn            = 2131230871;
        public static int pickBtn2           = 2131230872;
        public static int progressBar        = 2131230873;
        public static int progressDetail     = 2131230874;
        public static int progressFilename   = 2131230875;
        public static int progressLabel      = 2131230876;
        public static int progressState      = 2131230877;
        public static int progressSub        = 2131230878;
        public static int rootLayout         = 2131230884;
        public static int saveBtn            = 2131230885;
        public static int settingsFilename   = 2131230901;
        public static int settingsInfo       = 2131230902;
        public static int settingsState      = 2131230903;
        public static int speed1Btn          = 2131230910;
        public static int speed2Btn          = 2131230911;
        public static int speed4Btn          = 2131230912;
        public static int speed8Btn          = 2131230913;
        public static int startBtn           = 2131230918;
        public static int statusText         = 2131230919;
        public static int topBar             = 2131230945;
        public static int videoContainer     = 2131230951;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_accent_bg   = 2131165263;
        public static int btn_bg          = 2131165264;
        public static int btn_green_bg    = 2131165269;
        public static int cell_normal_bg  = 2131165274;
        public static int cell_selected_bg= 2131165275;
        public static int input_bg        = 2131165282;
        public static int panel_bg        = 2131165296;
        public static int progress_drawable= 2131165297;
    }

    public static final class color {
        private color() {}
        public static int accent        = 2131034137;
        public static int accent_hover  = 2131034138;
        public static int bg            = 2131034147;
        public static int black         = 2131034148;
        public static int border        = 2131034149;
        public static int border_light  = 2131034150;
        public static int cell_bg       = 2131034161;
        public static int green         = 2131034170;
        public static int input_bg      = 2131034173;
        public static int logo_color    = 2131034174;
        public static int overlay       = 2131034189;
        public static int panel         = 2131034190;
        public static int text_dim      = 2131034211;
        public static int text_muted    = 2131034212;
        public static int text_primary  = 2131034213;
        public static int white         = 2131034216;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
    }
}
