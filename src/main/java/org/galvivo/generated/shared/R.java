package org.galvivo.generated.shared;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int notification = 2131165556;
    public static final int notification_icon = 2131165564;
    public static final int icon_notification = 2131165449;
  }

  public static final class xml {
    private xml() {}
    public static final int hive_network_security_config = 2131951618;
    public static final int hive_backup_rules = 2131951617;
  }
}
