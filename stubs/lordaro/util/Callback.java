// Stand-in for the Lordaro platform's Callback: a statement that the host hands to a block.
package lordaro.util;

import lordaro.Var;

@FunctionalInterface
public interface Callback {
  void call(Var value) throws Exception;
}
