package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("75:03", TimeFormatter.format(4503000));
    }
}
