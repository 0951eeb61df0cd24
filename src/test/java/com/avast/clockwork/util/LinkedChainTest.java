/*
 * Checks that adding through a view made by two skips appends to the underlying chain, and that
 * the view then shows its own tail plus the new element.
 */
package com.avast.clockwork.util;

import com.google.common.collect.Lists;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class LinkedChainTest {

    @Test
    public void anElementAddedThroughASkipViewOfASkipViewJoinsTheWholeChain() {
        LinkedChain<String> chain = new LinkedChain<String>(Arrays.asList("a", "b", "c"));
        LinkedChain<String> view = chain.skip(1).skip(1);

        view.add("d");

        assertEquals(Arrays.asList("a", "b", "c", "d"), Lists.newArrayList(chain));
        assertEquals(Arrays.asList("c", "d"), Lists.newArrayList(view));
    }
}
