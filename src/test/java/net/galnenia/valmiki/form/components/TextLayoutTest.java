/*
 * Checks text wrapping and sizing in FFontComponent and FTextArea, and how a radio list breaks its
 * options into lines. Measuring uses a 12-point monospaced font, so every letter has the same
 * width.
 */
package net.galnenia.valmiki.form.components;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextLayoutTest {

	static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";
	static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);

	/** 各行连起来是字母表；从from行起每行都尽量占满宽度 */
	static void assertGreedy(List<String> lines, int from, int width) {
		// No letter may be lost or repeated across the lines. From line from on, each line must
		// fit and must be unable to take the next line's first letter.
		assertEquals(ALPHABET, String.join("", lines));
		for (int i = from; i < lines.size(); i++) {
			assertTrue(FFontComponent.getTextWidth(lines.get(i), FONT) <= width, lines.get(i));
			if (i + 1 < lines.size())
				assertTrue(FFontComponent.getTextWidth(lines.get(i) + lines.get(i + 1).charAt(0), FONT) > width, lines.get(i));
		}
	}

	@Test
	void getLinesWrapsEachParagraphToTheWidth() {
		FTextArea area = new FTextArea();
		area.setFontName(Font.MONOSPACED);
		area.setFontSize(12);
		// With equal letter widths, 8 letters fit in width and 9 do not, so the alphabet wraps as
		// abcdefgh, ijklmnop, qrstuvwx, yz.
		int width = area.getTextWidth("abcdefgh") + 1;
		// The bounds are 10 wider than width, matching the 4 and 6 passed to getLines, while the
		// lines are checked against width itself.
		area.setBounds(new Rectangle(0, 0, width + 10, 20));

		List<String> lines = area.getLines(ALPHABET + "\n\nxy", 0, 4, 6);
		assertEquals(List.of(" ", "xy"), lines.subList(lines.size() - 2, lines.size()), "an empty paragraph gives a blank line");
		List<String> wrapped = lines.subList(0, lines.size() - 2);
		assertTrue(wrapped.size() > 2);
		assertGreedy(wrapped, 0, width);
		List<String> indented = area.getLines(ALPHABET, area.getTextWidth("abc"), 4, 6);
		assertTrue(indented.get(0).length() < wrapped.get(0).length(), "the indent narrows the first line");
		assertGreedy(indented, 1, width);
	}

	@Test
	void textFittedSizeMeasuresOrWraps() {
		int lineHeight = FFontComponent.getLineHeight(FONT);
		int widest = FFontComponent.getTextWidth("abcdef", FONT);
		// Expected size: the width of the widest line "abcdef" plus 1, 2 and 2, and the height of
		// two lines plus 3 and 4.
		assertEquals(new Dimension(widest + 1 + 2 + 2, 2 * lineHeight + 3 + 4), FFontComponent.getTextFittedSize("ab\nabcdef", FONT, 5, -1, 1, 2, 3, 4));
		int max = FFontComponent.getTextWidth("abcdefgh", FONT);
		int lines = FFontComponent.getLines(ALPHABET, FONT, max, 0, 0, 0).size();
		assertTrue(lines > 1);
		// With a maximum width the text wraps: the width is max plus 2, and the height is one line
		// height per wrapped line.
		assertEquals(new Dimension(max + 2, lines * lineHeight), FFontComponent.getTextFittedSize(ALPHABET, FONT, 0, max, 0, 0, 0, 0));
	}

	@Test
	void splitOptionsBreaksOptionsIntoLines() {
		FRadioList radio = new FRadioList();
		radio.setRadioWidth(50);
		radio.setGap(10);
		radio.setBounds(new Rectangle(0, 0, 120, 20));
		List<Option> options = List.of(new Option("a", "A"), new Option("b", "B"), new Option("c", "C"));
		FRadioList.OptionLines lines = radio.splitOptions(options);
		// Traced: a and b take 50 + 10 + 50 = 110, which fits in 120. Adding c would make 170, so
		// c starts a second line of width 50. The overall width is that of the widest line.
		assertEquals(List.of(List.of("a", "b"), List.of("c")), lines.getLines().stream().map(l -> l.getOptions().stream().map(Option::getValue).toList()).toList());
		assertEquals(List.of(110, 50), lines.getLines().stream().map(FRadioList.OptionLine::getWidth).toList());
		assertEquals(110, lines.getWidth());
		radio.setBounds(new Rectangle(0, 0, 40, 20));
		assertEquals(3, radio.splitOptions(options).getLines().size(), "an option wider than the width gets a line of its own");
		radio.setRadioWidth(40);
		radio.setGap(12);
		radio.setBounds(new Rectangle(0, 0, 85, 20));
		// 40 + 12 + 40 = 92 exceeds 85, although the two radios alone, at 80, would fit.
		assertEquals(List.of(40, 40), radio.splitOptions(options.subList(0, 2)).getLines().stream().map(FRadioList.OptionLine::getWidth).toList(), "the gap in front of an option counts");
	}
}
