package com.syrelor.velora;

public final class R {
  private R() {
  }

  public static final class string {
    public static int project_id = 2131361901;
    public static int google_app_id = 2131361828;
    public static int gcm_defaultSenderId = 2131361826;
    public static int google_api_key = 2131361827;
    public static int google_storage_bucket = 2131361830;
    public static int google_crash_reporting_api_key = 2131361829;

    private string() {
    }
  }

  public static final class xml {
    public static int update_paths = 2131558400;

    private xml() {
    }
  }
}
