// Reads the app's resource ids from two of the linked libraries' R classes, as a caller does.
// Run after `mvn -B package`: java -cp target/classes example/ResourceIds.java
public class ResourceIds {
  public static void main(String[] args) {
    int layout = android.support.compat.R.layout.control_button;
    int string = com.google.android.gms.base.R.string.common_signin_button_text;
    System.out.printf("android.support.compat.R.layout.control_button = 0x%08x%n", layout);
    System.out.printf("com.google.android.gms.base.R.string.common_signin_button_text = 0x%08x%n", string);

    // A view reads its attrs through a styleable array and the array's index constants.
    int[] signInButton = com.google.android.gms.base.R.styleable.SignInButton;
    // The index constant is a position in the array, not an id; the element at that position is
    // the attr's id.
    int colorScheme = signInButton[com.google.android.gms.base.R.styleable.SignInButton_colorScheme];
    System.out.printf("R.styleable.SignInButton[SignInButton_colorScheme] = 0x%08x%n", colorScheme);
    // Printed next to the styleable element so the two values can be compared by eye.
    System.out.printf("R.attr.colorScheme = 0x%08x%n", com.google.android.gms.base.R.attr.colorScheme);
  }
}
