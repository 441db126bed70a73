/**
 * Word-wraps texts into text areas.
 */
public final class TextFormatter
{
    private static final Font FONT = new Font();

    private TextFormatter()
    {
    }

    /**
     * Replaces the area's lines with the words of text, as many to a line as fit the area's
     * width. A word wider than the area is broken over lines.
     */
    public static void fill(TextArea area, Text text)
    {
        area.lines.clear();
        String line = "";
        // Runs of spaces count as one and leading or trailing spaces are dropped. Empty text
        // yields one empty word, which the loop below skips, so the area ends with no lines.
        for (final String word : text.toString().trim().split(" +"))
        {
            String rest = word;
            while (!rest.isEmpty())
            {
                final String joined = line.isEmpty() ? rest : line + " " + rest;
                if (fits(area, joined))
                {
                    line = joined;
                    rest = "";
                }
                else if (!line.isEmpty())
                {
                    area.lines.add(new Text(line));
                    line = "";
                }
                else
                {
                    // The word alone is too wide, so it takes the longest prefix that fits, trying
                    // from one character short of the word downwards. The search stops at one
                    // character. At width 60, "Northumberland" gives "Northumber" here and "land"
                    // goes on.
                    int cut = rest.length() - 1;
                    while (cut > 1 && !fits(area, rest.substring(0, cut)))
                        cut--;
                    area.lines.add(new Text(rest.substring(0, cut)));
                    rest = rest.substring(cut);
                }
            }
        }
        // The last line is only held in line until here; without this it would be lost.
        if (!line.isEmpty())
            area.lines.add(new Text(line));
    }

    private static boolean fits(TextArea area, String line)
    {
        return FONT.stringWidth(new Text(line)) <= area.width;
    }
}
