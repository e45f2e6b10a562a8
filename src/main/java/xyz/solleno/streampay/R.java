package xyz.solleno.streampay;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 0x7f05001d;

    public static int log_error = 0x7f05006b;

    public static int log_info = 0x7f05006c;

    public static int log_ok = 0x7f05006d;

    public static int log_warn = 0x7f05006e;

    public static int primary = 0x7f0502fc;

    public static int primary_dark = 0x7f0502fd;

    public static int primary_variant = 0x7f050306;

    public static int secondary = 0x7f050309;

    public static int status_active_bg = 0x7f05030e;

    public static int status_active_text = 0x7f05030f;

    public static int status_gated_bg = 0x7f050310;

    public static int status_gated_text = 0x7f050311;

    public static int status_waiting_bg = 0x7f050312;

    public static int status_waiting_text = 0x7f050313;

    public static int surface = 0x7f050314;

    public static int surface_dark = 0x7f050315;

    public static int surface_elevated = 0x7f050316;

    public static int text_primary = 0x7f05031d;

    public static int text_secondary = 0x7f05031e;
  }

  public static final class drawable {
    private drawable() {}

    public static int badge_bg = 0x7f070079;

    public static int ic_add_asset = 0x7f07009c;

    public static int ic_play = 0x7f0700ae;

    public static int ic_qr_scan = 0x7f0700af;

    public static int ic_refresh = 0x7f0700b0;

    public static int ic_streampay = 0x7f0700b2;
  }

  public static final class id {
    private id() {}

    public static int action_connect_to_player = 0x7f08003a;

    public static int algo_balance = 0x7f08004b;

    public static int asa_id_input = 0x7f080057;

    public static int autopay_toggle = 0x7f08005d;

    public static int btn_add_asset = 0x7f080069;

    public static int btn_algo_faucet = 0x7f08006a;

    public static int btn_approve = 0x7f08006b;

    public static int btn_cancel = 0x7f08006c;

    public static int btn_connect = 0x7f08006d;

    public static int btn_deny = 0x7f08006e;

    public static int btn_disconnect = 0x7f08006f;

    public static int btn_optin = 0x7f080070;

    public static int btn_optin_usdc = 0x7f080071;

    public static int btn_refresh_balance = 0x7f080072;

    public static int btn_scan_qr = 0x7f080073;

    public static int btn_usdc_faucet = 0x7f080074;

    public static int budget_cap_input = 0x7f080075;

    public static int connectFragment = 0x7f08008f;

    public static int consent_amount = 0x7f080090;

    public static int consent_autopay = 0x7f080091;

    public static int consent_budget = 0x7f080092;

    public static int consent_network = 0x7f080093;

    public static int log_scroll = 0x7f08010d;

    public static int nav_graph = 0x7f08014c;

    public static int nav_host_fragment = 0x7f08014d;

    public static int optin_status = 0x7f080172;

    public static int payment_log = 0x7f08017f;

    public static int playerFragment = 0x7f080183;

    public static int player_autopay_toggle = 0x7f080184;

    public static int segments_paid = 0x7f0801aa;

    public static int session_input = 0x7f0801ae;

    public static int status_label = 0x7f0801d2;

    public static int status_overlay = 0x7f0801d3;

    public static int status_spinner = 0x7f0801d4;

    public static int status_text = 0x7f0801d5;

    public static int stream_status_badge = 0x7f0801d7;

    public static int total_spent = 0x7f080201;

    public static int usdc_balance = 0x7f08020f;

    public static int video_renderer = 0x7f080212;

    public static int wallet_address = 0x7f08021b;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int dialog_add_asset = 0x7f0b002d;

    public static int dialog_consent = 0x7f0b002e;

    public static int fragment_connect = 0x7f0b002f;

    public static int fragment_player = 0x7f0b0030;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class navigation {
    private navigation() {}

    public static int nav_graph = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int algo_faucet_url = 0x7f10001b;

    public static int app_name = 0x7f10001d;

    public static int liquid_auth_url = 0x7f10004b;

    public static int usdc_faucet_url = 0x7f1000be;
  }

  public static final class style {
    private style() {}

    public static int Theme_StreamPay = 0x7f110271;
  }
}
