// Stand-in for the Syringe dependency-injection library (not served by any registry): a factory
// that a SyringeBuilder initializes and whose instance it injects.
package com.avast.syringe;

public interface Provider<T> {
    T getInstance() throws Exception;
}
