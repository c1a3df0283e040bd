// Stand-in for the Firebase encoders API: the name of one field of an encoded object.
package encoders;

public final class FieldName {
  public final String name;

  public FieldName(String name) {
    this.name = name;
  }
}
