/*
 * Checks three toolkit rules without running the engine: Text read from a Layout slot is a fresh
 * copy, TextFormatter.fill keeps every wrapped line within the area's width, and ResourceCache
 * shares one Resource per id until it is released as often as it was acquired.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules of the widget toolkit that the jobs rest on.
 */
class ToolkitTest
{
    @Test
    void textReadFromLayoutIsACopy()
    {
        final Layout hud = new Layout("hud");
        final Text caption = Text.asText(hud.get(123));
        // Appending to this copy leaves the layout's slot 123 unchanged, as the second read shows.
        caption.appendNumber(6);
        assertEquals("A 6", caption.toString());
        assertEquals("A ", Text.asText(hud.get(123)).toString());
    }

    @Test
    void wordWrapKeepsEveryLineWithinTheArea()
    {
        final TextArea area = new TextArea();
        area.setSize((short) 60, (short) 40);
        // "on Northumberland" overflows, so "on" is flushed alone; the word alone is still too
        // wide, so fill cuts it at the longest shorter prefix that fits, "Northumber", and "land
        // now" fits the next line.
        TextFormatter.fill(area, new Text("Place your new armies on Northumberland now"));
        assertEquals("[Place your, new armies, on, Northumber, land now]", area.lines.toString());
        for (final Text line : area.lines)
            assertTrue(new Font().stringWidth(line) <= 60, line.toString());
    }

    @Test
    void pairedAcquireKeepsOneResourceAndLastReleaseDropsIt()
    {
        // Two acquires of one id share an object; it survives one release and a new one is loaded
        // only after the count reaches zero.
        final Resource first = ResourceCache.acquire(-2146369510);
        final Resource second = ResourceCache.acquire(-2146369510);
        assertSame(first, second);
        ResourceCache.release(second);
        assertSame(first, ResourceCache.acquire(-2146369510));
        ResourceCache.release(first);
        ResourceCache.release(first);
        final Resource reloaded = ResourceCache.acquire(-2146369510);
        assertNotSame(first, reloaded);
        assertEquals("Player 2", reloaded.layout.get(6).toString());
        ResourceCache.release(reloaded);
    }
}
