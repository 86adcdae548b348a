package com.pririvan.cricketworldcup;

public final class R {
    public static final class attr {
        public static final int bgColor=0x7f010001;
        public static final int isNoAd=0x7f010003;
        public static final int refreshSlot=0x7f010000;
        public static final int txtColor=0x7f010002;
    }
    public static final class drawable {
        public static final int go=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int resuming=0x7f020002;
        public static final int skip=0x7f020003;
    }
    public static final class id {
        public static final int adimage_layout=0x7f060008;
        public static final int cricketfeverglview=0x7f060006;
        public static final int gamedesc=0x7f060002;
        public static final int gameicon=0x7f060001;
        public static final int gamename=0x7f060000;
        public static final int go_button=0x7f06000a;
        public static final int iadImage=0x7f060009;
        public static final int ingameadimage=0x7f060007;
        public static final int parentLayout=0x7f06000c;
        public static final int promo_newgo_button=0x7f06000e;
        public static final int promo_newskip_button=0x7f06000d;
        public static final int promo_ok_button=0x7f060003;
        public static final int promo_skip_button=0x7f060004;
        public static final int skip_button=0x7f06000b;
        public static final int videoview=0x7f060005;
    }
    public static final class layout {
        public static final int igpromo=0x7f030000;
        public static final int introvideo=0x7f030001;
        public static final int main=0x7f030002;
        public static final int newigpromo=0x7f030003;
    }
    public static final class raw {
        public static final int bat_to_ball=0x7f040000;
        public static final int bowled=0x7f040001;
        public static final int cheer_for_6=0x7f040002;
        public static final int click_4=0x7f040003;
        public static final int cricket=0x7f040004;
        public static final int effects_vfx=0x7f040005;
        public static final int extradata=0x7f040006;
        public static final int menu_bg=0x7f040007;
        public static final int multitexture=0x7f040008;
        public static final int normal_crowd=0x7f040009;
        public static final int stadium=0x7f04000a;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int test_text=0x7f050002;
    }
    public static final class styleable {
        public static final int[] com_innerActive_ads_InnerActiveAdView={
            0x7f010000, 0x7f010001, 0x7f010002,
            0x7f010003
        };
        public static final int com_innerActive_ads_InnerActiveAdView_bgColor=1;
        public static final int com_innerActive_ads_InnerActiveAdView_isNoAd=3;
        public static final int com_innerActive_ads_InnerActiveAdView_refreshSlot=0;
        public static final int com_innerActive_ads_InnerActiveAdView_txtColor=2;
    };
}
