package online.zenlevik.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int zenlevik_accent = 2131034218;

    public static int zenlevik_background = 2131034219;

    public static int zenlevik_error = 2131034220;

    public static int zenlevik_indigo = 2131034221;

    public static int zenlevik_on_primary = 2131034222;

    public static int zenlevik_scan_scrim = 2131034223;

    public static int zenlevik_surface = 2131034224;

    public static int zenlevik_text = 2131034225;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131165349;

    public static int ic_launcher_foreground = 2131165350;

    public static int scan_viewfinder = 2131165432;
  }

  public static final class id {
    private id() {}

    public static int cancelScan = 2131230826;

    public static int code = 2131230846;

    public static int codeLayout = 2131230847;

    public static int email = 2131230904;

    public static int emailLayout = 2131230905;

    public static int error = 2131230911;

    public static int loginLink = 2131230980;

    public static int name = 2131231041;

    public static int nameLayout = 2131231042;

    public static int password = 2131231087;

    public static int passwordConfirmation = 2131231088;

    public static int passwordConfirmationLayout = 2131231089;

    public static int passwordLayout = 2131231090;

    public static int previewView = 2131231101;

    public static int registerLink = 2131231107;

    public static int scanHint = 2131231120;

    public static int status = 2131231173;

    public static int statusBar = 2131231174;

    public static int submit = 2131231178;

    public static int title = 2131231212;

    public static int webView = 2131231245;
  }

  public static final class layout {
    private layout() {}

    public static int activity_login = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_register = 2131427358;

    public static int activity_scan = 2131427359;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

    public static int cancel_scan = 2131689515;

    public static int error_generic = 2131689539;

    public static int error_no_browser = 2131689541;

    public static int error_ssl = 2131689542;

    public static int login_code = 2131689549;

    public static int login_email = 2131689550;

    public static int login_password = 2131689551;

    public static int login_register = 2131689552;

    public static int login_submit = 2131689553;

    public static int login_submit_2fa = 2131689554;

    public static int login_title = 2131689555;

    public static int logout = 2131689556;

    public static int register_error_password_mismatch = 2131689662;

    public static int register_error_required = 2131689663;

    public static int register_login = 2131689664;

    public static int register_name = 2131689665;

    public static int register_password_confirmation = 2131689666;

    public static int register_submit = 2131689667;

    public static int register_title = 2131689668;

    public static int scan_hint = 2131689669;

    public static int scan_preview = 2131689670;

    public static int signed_in_as = 2131689677;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131886080;

    public static int file_paths = 2131886081;

    public static int network_security_config = 2131886082;
  }

  public static final class style {
    private style() {}

    public static int Theme_Zenlevik = 2131755559;

    public static int Theme_Zenlevik_Scan = 2131755560;
  }
}
