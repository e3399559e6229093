// Stand-in for the Lordaro platform's CallbackWithReturn: a statement with a result that the host
// hands to a block.
package lordaro.util;

import lordaro.Var;

@FunctionalInterface
public interface CallbackWithReturn {
  Var call(Var value) throws Exception;
}
