/*
 * Checks which on-page control, if any, a point falls on. Each call passes the same two trailing
 * values; points just outside each control must map to null.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.MetamorphosisGuideLayout.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sx.sporeaimod.MetamorphosisGuideLayout.Control;

import org.junit.jupiter.api.Test;

class MetamorphosisGuideLayoutTest {
    @Test
    void theControlsLieUnderTheBodyWhereThePageDrawsThem() {
        assertEquals(Control.PREVIOUS, control(11, 173, 10, 20));
        assertEquals(Control.NEXT, control(125.5, 180, 10, 20));
        assertEquals(Control.REFRESH, control(70, 188, 10, 20));
        // At 60 on the row where 11 gives PREVIOUS, and at 126 on the row where 70 gives REFRESH,
        // the point lies between or beyond the controls and hits none.
        assertNull(control(60, 173, 10, 20));
        assertNull(control(70, 150, 10, 20));
        assertNull(control(126, 188, 10, 20));
        assertNull(control(70, 197, 10, 20));
    }
}
