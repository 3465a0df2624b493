package com.caltanix.bluetooth_manager_lib;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int app_name=2131689572;
  }
}
