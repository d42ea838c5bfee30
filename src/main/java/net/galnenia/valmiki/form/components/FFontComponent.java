/*
 * Base for form components that draw text: it holds font, colour, alignment and empty-value prompt
 * settings, and supplies static helpers to measure and wrap text. getFont builds an AWT font from
 * the name, size, bold and italic fields, and the instance helpers pass that font and the
 * component's bounds to the static ones. Every measurement uses the shared FONTRENDERCONTEXT.
 * getTextFittedSize calls splitString and getTextWidth to find the widest line, and calls getLines
 * only when that width reaches maxWidth. getLines breaks each newline-separated segment into lines
 * that fit the width.
 */
package net.galnenia.valmiki.form.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.language.Language;

public abstract class FFontComponent extends BaseFormComponent {
	
	private static final long serialVersionUID = 8377187662582393157L;
	
	/**
	 * 文字水平对齐方式
	 */
	public enum HorizontalAlign {
		left,  //左对齐
		right, //右对齐
		center //居中
	} 
	
	/**
	 * 文字垂直对齐方式
	 */
	public enum VerticalAlign {
		top,    //顶部对齐
		bottom, //底部对齐
		middle  //居中
	}
	
	/**
	 * Identity transform with antialiasing and fractional metrics off, so a given string and font
	 * always measure the same in every helper here.
	 */
	public static final FontRenderContext FONTRENDERCONTEXT = new FontRenderContext(new AffineTransform(), false, false); // 计算文字尺寸用的渲染上下文
	
	protected String fontName; //字型名称
	
	protected int fontSize; //字型大小
	
	protected Color fontColor; //字型颜色
	
	protected HorizontalAlign horizontalAlign = HorizontalAlign.left; //水平对齐方式,默认左对齐
	
	protected VerticalAlign verticalAlign = VerticalAlign.top;//垂直对齐方式,默认顶部对齐
	
	protected boolean bold; //粗体
	
	protected boolean italic; //斜体
	
	protected boolean strikeThrough; //删除线
	
	protected boolean underLine; //下划线
	
	protected String prompt; // 为空时的提示语句
	
	protected boolean nullable;          // 是否为空时提醒
	protected String  nullRemind;          // 为空时的提醒语句
	protected String showName;      //显示名称
	protected String nullRemindAction; //为空时的提醒动作
	protected String nullRemindCondition; //提醒条件

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public Color getFontColor() {
		return fontColor;
	}

	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isStrikeThrough() {
		return strikeThrough;
	}

	public void setStrikeThrough(boolean strikeThrough) {
		this.strikeThrough = strikeThrough;
	}

	public boolean isUnderLine() {
		return underLine;
	}

	public void setUnderLine(boolean underLine) {
		this.underLine = underLine;
	}

	public HorizontalAlign getHorizontalAlign() {
		return horizontalAlign;
	}

	public void setHorizontalAlign(HorizontalAlign horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}

	public VerticalAlign getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(VerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getNullRemind() {
		return nullRemind;
	}

	public void setNullRemind(String nullRemind) {
		this.nullRemind = nullRemind;
	}
	
	public String getNullRemindAction() {
		return nullRemindAction;
	}

	public void setNullRemindAction(String nullRemindAction) {
		this.nullRemindAction = nullRemindAction;
	}

	public String getNullRemindCondition() {
		return nullRemindCondition;
	}

	public void setNullRemindCondition(String nullRemindCondition) {
		this.nullRemindCondition = nullRemindCondition;
	}

	/**
	 * Only bold and italic reach the Font style; strikeThrough and underLine are not part of the
	 * returned font. Each call builds a new Font from the current fields.
	 */
	public Font getFont() {
		int style = 0;
		if (bold) style |= Font.BOLD;
		if (italic) style |= Font.ITALIC;
		return new Font(getFontName(), style, getFontSize());
	}
	
	/**
	 * 获取文本需要显示的行
	 * @param text 文本
	 * @param font 字型
	 * @param maxWidth 最大宽度
	 * @param indent    首行缩进宽度
	 * @param left 左边距
	 * @param right 右边距
	 * @return List<String>
	 */
	public static List<String> getLines(String text, Font font, int maxWidth, int indent, int left, int right) {
		// Greedy wrap, one character at a time: a character is appended while the candidate still
		// fits, and otherwise the current line is closed and the character starts a new one. The
		// first character of a line is never measured, so a character wider than the space still
		// gets a line of its own.
		List<String> lines = new ArrayList<String>();

		List<String> token = splitString(text);
		for (String s : token) {
			// An empty segment, from consecutive or trailing newlines, becomes a single space so
			// the blank line still takes a row.
			if(s.length()==0){
				lines.add(" ");
				continue;
			}
			String ss = "";
			int n = s.length();
			for (int i = 0; i < n; i++) {
				if (ss.length() > 0) {
					// Usable width is maxWidth minus both margins. For example, maxWidth 200 with
					// left 5 and right 5 gives 190.
					int width = maxWidth - left - right; // 可显示宽度
					// Indent applies only while no line has been output yet, so only the first
					// line of the whole text is narrowed (190 - 20 = 170 in the example). A
					// leading empty segment uses up that first line.
					if (lines.size() == 0) {
						width -= indent; // 如果第一行则缩进
					}

					String s0 = ss + s.charAt(i);
					// Visual bounds cover only drawn pixels, so a space would add no width;
					// swapping in a visible glyph makes spaces count.
					s0 = s0.replaceAll(" ","@");//因为空格宽度为0
					if (getTextWidth(s0, font) > width) {
						lines.add(ss);
						ss = String.valueOf(s.charAt(i));
						continue;
					}

				}
				ss += s.charAt(i);
			}
			if(ss.length()>0) lines.add(ss);
			
		}

		return lines;
	}
	
	/**
	 * 获取文本需要显示的行
	 * @param text 文本
	 * @param start 首行缩进宽度
	 * @param left 左边距
	 * @param right 右边距
	 * @return List<String>
	 */
	public List<String> getLines(String text,int start,int left,int right) {
		return getLines(text,getFont(),getBounds().width,start,left,right);
	}
	
	/**
	 * Splits on '\n' only, and any '\r' stays in the text. The result always has at least one
	 * entry: null or "" gives [""], and "a\n" gives ["a", ""].
	 */
	public static List<String> splitString(String s){
		if(s==null) s = "";
		
		List<String> ss = new ArrayList<String>();
		ss.add("");
		int length = s.length();
		for(int i=0;i<length;i++){
			char c = s.charAt(i);
			if(c=='\n'){
				ss.add("");
				continue;
			}
			int n = ss.size()-1;
			ss.set(n, ss.get(n)+c);
		}
		
		return ss;
	}
	
	public static int getFontHeight(Font font){
		// Takes the larger of the inked height of a full-width CJK glyph and the point size, so
		// the height is never below the font size.
		int height = font.createGlyphVector(FONTRENDERCONTEXT,"好").getVisualBounds().getBounds().height;
        return Math.max(height,font.getSize());
	}
	
	public int getFontHeight(){
		return getFontHeight(getFont());
	}
	
	public static int getLineHeight(Font font){
		// Adds 2 pixels of spacing between lines; both getLines-based heights and
		// getTextFittedSize rely on this.
		return getFontHeight(font)+2;
	}
	
	public int getLineHeight(){
		return getLineHeight(getFont());
	}
	
	public static int getTextWidth(String text,Font font){
		// Measures inked width. Spaces become a visible glyph so they are counted, and each
		// full-width parenthesis is measured as a CJK glyph plus '#' so it gets a wider allowance.
		return font.createGlyphVector(FONTRENDERCONTEXT,text
				.replaceAll(" ", "#")
				.replaceAll("（", "好#")
				.replaceAll("）", "好#")
				).getVisualBounds().getBounds().width;
	}
	
	public int getTextWidth(String text){
		return getTextWidth(text,getFont());
	}
	
	/**
	 * Returns width plus 2 and one line height per row plus top and bottom. A negative maxWidth
	 * turns wrapping off.
	 */
	public static Dimension getTextFittedSize(String text,Font font,int indent,int maxWidth,int left,int right,int top,int bottom){
		if(text==null) text = "";
		

		int width = 0;
		int lineHeight = getLineHeight(font);
		List<String> lines = splitString(text);
		int n = lines.size();
		for(int i=0;i<n;i++){
			// The first line alone also carries the indent, matching how getLines narrows only the
			// first line.
			int w = left+right+getTextWidth(lines.get(i),font);
			if(i==0) w+=indent;
			if(w>width) width = w;
		}
		
		
		// Wraps only when the widest line reaches maxWidth. The width then becomes maxWidth + 2
		// and the height counts the wrapped lines: with line height 16, three wrapped lines, top 3
		// and bottom 3, the height is 16*3 + 6 = 54.
		if(maxWidth>=0&&width>=maxWidth){
			lines = getLines(text,font,maxWidth,indent,left,right);
			return new Dimension(maxWidth+2,lineHeight*lines.size()+top+bottom);
		}
		
		return new Dimension(width+2,(lineHeight)*n+top+bottom);
	}
	
	/**
	 * Falls back to defaultWord when no current Language is set or the lookup yields null.
	 */
	protected String getWord(String id,String defaultWord){
		Language language = Language.getLanguage();
		String text = null;
		if (language != null) {
			text = language.getWord(id, defaultWord);
		}
		if (text == null)			text = defaultWord;
		return text;
	}
	
	/**
	 * Width of the widest of the given strings in this component's font. With no arguments it
	 * returns 0.
	 */
	public int getTextWidth(String... texts){
		int width = 0;
		Font font = getFont();
		for(String text:texts){
			int width1 = getTextWidth(text,font);
			if(width1>width) width = width1;
		}
		return width;
	}
	
	
}
