/*
 * Describes a paper size by a name, the full sheet dimensions and the printable area left inside
 * its margins, and holds shared constants that the drivers put in their page lists. Equality goes
 * by the trimmed name alone, so list lookups find a size by its name.
 */
package cn.com.quadarix.driver;

import android.graphics.Point;

public class PageConfig {
	private String name; //页面信息描述
	private Point pageSize;
	private Point printSize;//若含边距剩下的可实际打印纸张
	
	/**
	 * The printable size comes first and the sheet size second, the reverse of the field order; in
	 * every constant below, printSize is no larger than pageSize on either axis.
	 */
	public PageConfig(String name, Point printSize,Point pageSize){
		// A null name throws here, and trimming makes "A4 " and "A4" compare equal.
		this.name = name.trim();
		this.pageSize = pageSize;
		this.printSize = printSize;
	}
			
	
	public String getName(){
		return name;
	}
	
	/**
	 * Returns the stored Point itself, so changing it changes that size for every driver that
	 * shares the constant.
	 */
	public Point getPageSize(){
		return pageSize;
	}
	
	public Point getPrintSize(){
		return printSize;
	}

	@Override
	public boolean equals(Object obj){
		 // EWidePage and MWidePage have different sizes but the same name, so they compare equal;
		 // an object that is not a PageConfig falls back to identity.
		 if (obj instanceof PageConfig) {  
			 PageConfig p = (PageConfig)obj;
			 return (this.getName().equals(p.getName()));
	     }  
		 return super.equals(obj);
	}

	public static final PageConfig A3 = new PageConfig("A3" ,new Point(279,414), new Point(297,420)); 
	public static final PageConfig A4 = new PageConfig("A4" ,new Point(208,291), new Point(210,297));
	public static final PageConfig A5 = new PageConfig("A5" ,new Point(147,203), new Point(148,210));
	public static final PageConfig Executive = new PageConfig("Executive" ,new Point(184,262), new Point(184,267));
	public static final PageConfig Folio = new PageConfig("Folio" ,new Point(208,325), new Point(216,330));
	public static final PageConfig Legal = new PageConfig("Legal" ,new Point(208,351), new Point(216,356));
	public static final PageConfig Letter = new PageConfig("Letter" ,new Point(208,275), new Point(216,279));
	public static final PageConfig Statement = new PageConfig("Statement" ,new Point(139,211), new Point(140,216));
	public static final PageConfig Tabloid = new PageConfig("Tabloid" ,new Point(279,427), new Point(279,431));
	public static final PageConfig EWidePage = new PageConfig("宽纸" ,new Point(66,127), new Point(76,127));
	public static final PageConfig ENarrowPage = new PageConfig("窄纸" ,new Point(47,127), new Point(57,127));
	public static final PageConfig MWidePage = new PageConfig("宽纸" ,new Point(67,127), new Point(76,127));
	public static final PageConfig Express9x5 = new PageConfig("快递单9x5inch" ,new Point(229,127), new Point(229,127));
	
	public static final PageConfig ZPLPaper = new PageConfig("ZPL纸" ,new Point(100,200), new Point(100,200));
	
	public static final PageConfig GS8LShortPaper = new PageConfig("GS8L短纸" ,new Point(58,127), new Point(58,127));

	public static final PageConfig GS8LLongPaper = new PageConfig("GS8L长纸" ,new Point(80,127), new Point(80,127));
	
	public static final PageConfig CPCLPaper = new PageConfig("CPCL纸" ,new Point(76,127), new Point(76,127));
}
