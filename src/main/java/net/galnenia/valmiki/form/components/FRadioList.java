/*
 * Radio or check list that can lay its options out in rows. splitOptions packs options left to
 * right into OptionLine rows no wider than the component. Each option is sized by getOptionWidth,
 * with gap added between neighbours. OptionLines keeps the widest row's width for sizing.
 */
package net.galnenia.valmiki.form.components;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class FRadioList extends FListComponent {
	
	private static final long serialVersionUID = -6927009391194539394L;
	
	protected Layout layout; // 布局方式
	
	/**
	 * A row of options and their total width including gaps. The private constructor and fields
	 * are filled only by splitOptions.
	 */
	public static class OptionLine{
		private List<Option> options = new ArrayList<Option>();
		private int width;
		
		private OptionLine(){}
		
		public List<Option> getOptions() {
			return options;
		}
		public int getWidth() {
			return width;
		}

		
	}
	
	public static class OptionLines{
		private List<OptionLine> lines = new ArrayList<OptionLine>();
		private int width;
		
		private OptionLines(){}

		public List<OptionLine> getLines() {
			return lines;
		}

		public int getWidth() {
			return width;
		}
		
		/**
		 * Keeps width equal to the widest line added so far.
		 */
		public void addLine(OptionLine line){
			lines.add(line);
			if(line.width>width) width = line.width;
		}
		
	}
	
	
	public enum Layout {
		horizontal, //横向布局 
		vertical    //竖向布局
	}
	
	/**
	 * Horizontal space between neighbouring options in a row.
	 */
	protected int gap = 14; // 间隔宽度
	
	/**
	 * When greater than 0, every option uses this fixed width instead of being measured.
	 */
	protected int radioWidth;
	
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public Layout getLayout() {
		return layout;
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public int getGap() {
		return gap;
	}

	public void setGap(int gap) {
		this.gap = gap;
	}
	

	public int getRadioWidth() {
		return radioWidth;
	}

	public void setRadioWidth(int radioWidth) {
		this.radioWidth = radioWidth;
	}
	/**
	 * At least 19 pixels, so a row is never shorter than the selection box even for small fonts.
	 */
	public  static  int  getLineHeight(Font font){
		int lineHeight =  FFontComponent.getLineHeight(font);
		int boxHeight = 19;
		return Math.max(lineHeight,boxHeight);
	}

	@Override
	public int getLineHeight(){
		return getLineHeight(getFont());
	}
	
	public OptionLines splitOptions(List<Option> options){
		return splitOptions(options,getFont(),gap,getBounds().width);
	}
	
	public  OptionLines splitOptions(List<Option> options,Font font,int interval,int maxWidth){
		OptionLines lines = new OptionLines();
		OptionLine line = null;
		int x = 0;
		if(options!=null) for(Option option:options){
			int width = getOptionWidth(option);
			// A row is closed only when it already holds an option, so an option wider than
			// maxWidth sits alone on its own row. Example with maxWidth 100, gap 14 and widths 40,
			// 40, 30: x goes 40, then 94; the third would reach 138, so the row closes at 94 and a
			// new row starts at 30.
			if(x+interval+width>maxWidth&&x>0){
				line.width = x;
				lines.addLine(line);
				x = 0;
				line = null;
			}else if(x>0){
				x += interval;
			}
			x+=width;
			if(line==null){
				line = new OptionLine();
			}
			line.options.add(option);
		}
		// Adds the last, unfinished row; null or empty options give no rows and width 0.
		if(line!=null){
			line.width = x;
			lines.addLine(line);
		}
		return lines;
	}
	
	public  int getOptionWidth(Option option){
		if(radioWidth>0) return radioWidth;
		// The text width plus 22 pixels of room for the box.
		return getTextWidth(option.getText(),getFont())+22;
	}
	

}
