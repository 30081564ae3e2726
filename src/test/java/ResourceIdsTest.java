/*
 * Checks through reflection that several library packages' R classes carry one identical set of
 * resource ids, and that their styleable constants agree with those ids. types loads a package's R
 * and indexes its nested classes by simple name. fields reads each nested class's static values,
 * and both tests compare those values. The first test makes the first package the reference that
 * every other package must match field for field, then checks how ids are laid out. The second
 * test resolves each styleable index back to an attr id.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.junit.Test;

public class ResourceIdsTest {

  /**
   * The first entry is the reference package, and the order of the rest does not matter.
   */
  private static final String[] PACKAGES = {
    "android.arch.core",
    "android.arch.lifecycle",
    "android.arch.lifecycle.livedata",
    "android.arch.lifecycle.livedata.core",
    "android.arch.lifecycle.viewmodel",
    "android.support.compat",
    "android.support.coordinatorlayout",
    "android.support.mediacompat",
    "com.google.android.gms",
    "com.google.android.gms.base",
  };

  private static final String[] ID_TYPES = {
    "attr", "color", "dimen", "drawable", "id", "integer", "layout", "string", "style", "xml",
  };

  /** The nested types of a package's R, by simple name. */
  private static Map<String, Class<?>> types(String pkg) throws ClassNotFoundException {
    Map<String, Class<?>> types = new TreeMap<>();
    for (Class<?> type : Class.forName(pkg + ".R").getDeclaredClasses()) {
      types.put(type.getSimpleName(), type);
    }
    return types;
  }

  /** A type's fields by name; int[] arrays as they are, ints boxed. */
  private static Map<String, Object> fields(Class<?> type) throws IllegalAccessException {
    Map<String, Object> fields = new TreeMap<>();
    for (Field field : type.getDeclaredFields()) {
      // A null receiver works here because the R fields are read as statics.
      fields.put(field.getName(), field.get(null));
    }
    return fields;
  }

  @Test
  public void everyPackageCarriesTheAppsSameIdsInOneBlockPerType() throws Exception {
    Map<String, Class<?>> first = types(PACKAGES[0]);
    Set<String> expectedTypes = new HashSet<>(Arrays.asList(ID_TYPES));
    expectedTypes.add("styleable");
    assertEquals(expectedTypes, first.keySet());
    for (String pkg : PACKAGES) {
      Map<String, Class<?>> types = types(pkg);
      assertEquals(pkg, first.keySet(), types.keySet());
      for (String name : first.keySet()) {
        Map<String, Object> expected = fields(first.get(name));
        Map<String, Object> actual = fields(types.get(name));
        assertEquals(pkg + ".R." + name, expected.keySet(), actual.keySet());
        for (String field : expected.keySet()) {
          String where = pkg + ".R." + name + "." + field;
          // Arrays need assertArrayEquals because assertEquals on an int[] compares references,
          // not contents.
          if (expected.get(field) instanceof int[]) {
            assertArrayEquals(where, (int[]) expected.get(field), (int[]) actual.get(field));
          } else {
            assertEquals(where, expected.get(field), actual.get(field));
          }
        }
      }
      // Collects the single 16-bit block of each id type, so two types sharing one block are
      // caught.
      Set<Integer> typeBytes = new HashSet<>();
      for (String name : ID_TYPES) {
        Set<Integer> ids = new HashSet<>();
        Set<Integer> blocks = new HashSet<>();
        for (Object id : fields(types.get(name)).values()) {
          int value = (Integer) id;
          assertTrue(pkg + ".R." + name + " repeats " + value, ids.add(value));
          // For 0x7f0b0012, value >>> 24 is 0x7f and value >>> 16 is 0x7f0b, which is the package
          // byte followed by the type byte.
          assertEquals(pkg + ".R." + name + " package byte", 0x7f, value >>> 24);
          blocks.add(value >>> 16);
        }
        assertEquals(pkg + ".R." + name + " spans blocks " + blocks, 1, blocks.size());
        // addAll returns false when an earlier type has already recorded this type's one block.
        assertTrue(pkg + ".R." + name + " shares a type byte", typeBytes.addAll(blocks));
      }
    }
  }

  @Test
  public void everyStyleableIndexFindsItsAttr() throws Exception {
    for (String pkg : PACKAGES) {
      Map<String, Class<?>> types = types(pkg);
      Map<String, Object> attrs = fields(types.get("attr"));
      Map<String, Object> styleable = fields(types.get("styleable"));
      // Counts, per array, how many index constants point at each slot, and the last loop requires
      // exactly one each.
      Map<String, int[]> reached = new HashMap<>();
      for (Map.Entry<String, Object> entry : styleable.entrySet()) {
        if (entry.getValue() instanceof int[]) {
          reached.put(entry.getKey(), new int[((int[]) entry.getValue()).length]);
        }
      }
      for (Map.Entry<String, Object> entry : styleable.entrySet()) {
        String index = entry.getKey();
        if (entry.getValue() instanceof int[]) {
          continue;
        }
        String array = null;
        for (String name : reached.keySet()) {
          // The longest matching prefix wins, so an index under an array whose name extends
          // another array's name plus an underscore is not split at the shorter name.
          if (index.startsWith(name + "_") && (array == null || name.length() > array.length())) {
            array = name;
          }
        }
        String where = pkg + ".R.styleable." + index;
        assertNotNull(where + " names no array", array);
        // The index SignInButton_colorScheme gives the array SignInButton and the attr
        // colorScheme.
        String attr = index.substring(array.length() + 1);
        int position = (Integer) entry.getValue();
        // A position past the array's end throws ArrayIndexOutOfBoundsException, which fails the
        // test.
        int id = ((int[]) styleable.get(array))[position];
        reached.get(array)[position]++;
        // Framework attrs are not in the package's own R.attr, so only their 0x0101 prefix is
        // checked.
        if (attr.startsWith("android_")) {
          assertEquals(where + " is not a framework attr", 0x0101, id >>> 16);
        } else {
          assertEquals(where, attrs.get(attr), id);
        }
      }
      for (Map.Entry<String, int[]> entry : reached.entrySet()) {
        int[] once = new int[entry.getValue().length];
        Arrays.fill(once, 1);
        assertArrayEquals(pkg + ".R.styleable." + entry.getKey() + " indices", once, entry.getValue());
      }
    }
  }
}
