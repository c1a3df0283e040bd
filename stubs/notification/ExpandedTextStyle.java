// Stand-in for AndroidX's big-text notification style.
package notification;

public final class ExpandedTextStyle {
  public final int kind;
  public CharSequence bigText;
  public CharSequence bigContentTitle;

  public ExpandedTextStyle(int kind) {
    this.kind = kind;
  }
}
