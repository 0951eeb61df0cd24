// Stand-in for the continuations library (not served by any registry): the checked exception that
// suspendable methods declare. Nothing here suspends.
package de.matthiasmann.continuations;

public class SuspendExecution extends Exception {
    private static final long serialVersionUID = 1L;
}
