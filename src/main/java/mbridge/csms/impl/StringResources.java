/*
 * Holds the application's fixed interface strings in static tables and serves them by a numeric
 * id, plus two parallel arrays of quick reply texts. lookupName splits an id into a table
 * selector, the thousands, and a position within that table, so every caller depends on the order
 * of entries. getKeys and getValues return arrays that pair by index: entry i of one belongs with
 * entry i of the other. All tables are static, so every instance shares the same data.
 */
package mbridge.csms.impl;

import mbridge.csms.api.AbstractCsmsSource;

public class StringResources extends AbstractCsmsSource {
	
	/**
	 * Reached through ids 1000 to 1017. Positions are the ids, so inserting or removing an entry
	 * shifts every later id.
	 */
	private static String[] menuLabels = {
	"Tin nhan moi","Hop tin den","Hop tin di",	"Tin Nhap", "Tin da gui",
	"Tin mau", "Luu tru","Cai dat","Linh tinh", "Dang ky","Moi ban be",
	"Xoa dang ky", "Tro giup","Thong tin ve dich vu",
	"Ten dang ky","Ngon ngu","Khoi tao", "Bieu tuong"};
	
	/**
	 * Reached through ids 2000 to 2033, in this order; the 34 entries must keep their positions
	 * for callers that address them by number.
	 */
	private static String[] commandLabels = {
	"Chap nhan","Huy","Chon","Bo","Chon danh muc","Xoa","Tra loi",
	"Chuyen tiep","Gui SMS","Gui lai", "Chinh sua","Chuyen toi thu muc nhap",
	"Chuyen toi thu muc luu tru","Thoat","Xoa hop tin den",
	"Xoa hop tin di","Xoa tin nhap", "Xoa tin da gui","Xoa tin luu tru",
	"Tro lai","Xoa man hinh","Kieu chu","Hinh anh","Gui","Chinh sua tin nhan",
	"Xem lai tin","Luu vao tin nhap","Tim kiem","Tim kiem trong danh ba",
	"Khoi dong lai","Them","Bo chon","Chen tin mau","Them bieu tuong"};


	/**
	 * Reached through ids 3000 to 3024. The trailing comma after the last entry adds no element,
	 * so there are 25 entries, not 26.
	 */
	private static String[] settingLabels = {
	"So thue bao","Tin nhan duoc","Thong tin","Tin nhan","Tu","Den","Noi dung",
	"Trang tri tin nhan","Xem hop thu den","Xem hoi thu di",
	"Xem cac tin da gui","Xem tin san co","Xem tin luu tru","Dang ky nhan tin PUSH",
	"Nhieu thue bao","Tim kiem tu","Nguoi nhan","","Nhap vao ten dang ky",
	"Ten dang ky cua ban la","Ten dang ky","Cai dat ten dang ky that bai","Loi","Ngon ngu","Chon ngon ngu",};

	/**
	 * Reached through ids 4000 to 4022. Literals joined with + form one element, so the lines
	 * ending in + each count as a single entry when working out an id. SmsTransport reports send
	 * and receive failures with ids from this table, such as 4008 and 4011.
	 */
	private static String [] messageTexts = {"Thong tin","WMA khong thuc hien duoc",
	"Tin nhan den bi loi. Bo nho dien thoai thap. Vui long khoi dong lai dien thoai",
	 "Tin nhan di bi huy bo","Tin nhan dang gui bi huy",
	"Luu tin nhan loi. Bo nho luu tru thap. Vui long khoi dong lai dien thoai.",
	"Dung","Tin nhan khong the gui vi man ban",
	"Tin nhan vuot qua do dai toi da","Qua thinh gui bi huy bo",
	"Color SMS khong cho phep gui tin nhan",
	"co loi xay ra trong qua trinh nhan tin nhan.",
	"Ket not bi dong trong qua trinh nhan.",
	"Color SMS khong cho phep nhan tin nhan.","Color SMS khong the dang ky!",
	"Tin nhan ban nhan duoc khong phai la mot tin nhan Color SMS hop le.",
	"",
	"Nguoi gui tin cho ban chua dang ky dich vu Color "
	+ "SMS nen tin nhan khong the hien thi.",
	"Your Color SMS is not active. Please reactivate service.","Tin qua dai.",
	"Vui long nhap ten dang ky.","Ngay va thang tren dien thoai khong hop le. Vui long cai dat "+
	"lai ngay, thang dung de su dung Color SMS.",
	"Your nickname contains invalid word."};

	/**
	 * Reached through ids 5000 to 5046. The entry ending in "boi " and the one starting with ".
	 * Dich vu" are separate elements because a comma, not +, divides them. Identical texts at
	 * different positions still hold distinct ids, so merging them would shift every later id.
	 */
	private static String [] alertTexts = {"Dang gui tin nhan mau...",
	"Tin nhan den!","Tin nhan bi xoa!","Tin nhan chon da duoc gui!",
	"Dang xay dung!","Xoa hop tin den!","Xoa hop tin di!",
	"Xoa tin nhap!","Xoa cac tin da gui!","Xoa tin luu tru!",
	"Tin da duoc chuyen den thu muc nhap.",
	"Tin duoc chuyen den thu muc luu tru.",
	"Tin nhan da gui xong khong the chuyen den thu muc nhap.",
	"Tin nhan khong gui duoc khong the chuyen den thu muc luu tru.",
	"Luu tru khong hop le!","Xoa hop tin den?","Xoa hop tin di?",
	"Xoa cac tin nhap?","Xoa cac tin da gui?","Xoa cac tin luu tru?",
	"Vui long dien o vao so nguoi nhan","Nhap tin?",
	"Chao mung ban den voi dich vu Color. chon YES de kich hoat dich vu.",
	"Ban muon moi gia dinh va ban be su dung dich vu Color SMS?",
	"Ban thuc su muon dung dang ky dich vu Color SMS? "
	+ "Nhan phim YES neu ban muon tiep tuc.",
	"Ban da tam dung thanh cong dich vu Color SMS.",
	"Ban da dang ky thanh cong dich vu Color SMS.",
	"Vui long tai xuong phien ban moi xem dich vu Color SMS cua nguoi gui.",
	"Due to limited phone capacity, image will not be shown.",
	"Ban da vuot qua gioi han boi ",". Dich vu Tin Nhan Mau co the gui "
	+ "den 20 nguoi cung mot luc.",
	"Vui long bo chon mot vai muc va nhan phim OK de tiep tuc",
	"Tin duoc luu vao thu muc nhap",
	"Vui long dien o vao so nguoi nhan",
	"Vui long doi ma kich hoat. Ban se nhan duoc trong giay lat. Xin cam on",
	"Vui long doi ma kich hoat. Ban se nhan duoc trong giay lat. Xin cam on",
	"Color SMS da duoc gui thanh cong",
	"Ten dang ky se duoc hien thi trong hop tin den cua nguoi nhan",
	"Phien ban gioi han da het han su dung. Vui long tai xuong phien ban moi.",
	"Con lai 1 ngay truoc khi ung dung Color SMS het han. Ban muon dang ky lai ngay khong?",
	"Con lai 2 ngay truoc khi ung dung Color SMS het han. Ban muon dang ky lai ngay khong?",
	"Ung dung Color SMS da het han su dung. "
	+ "Vui long dang ky lai. Ban co muon dang ky lai ngay khong?",
	"Vui long chen bieu tuong, so luong bieu tuong nho hon 10",
	"De ung dung cai dat ngon ngu, vui long khoi dong lai ung dung",
	"Ban muon bat dau ung dung voi phan hop tin va cat dat?",
	"cai dat hoan tat. Vui long khoi dong lai ung dung",
	"Vui long nhap tin nho hon n200 ky tu"
	};


	/**
	 * Reached through ids 8000 to 8011; selectors 6 and 7 have no table.
	 */
	private static String [] fieldLabels = {"Ten","So dien thoai","Tim kiem","Ket qua","Dang ky : ","Bo dang ky","so nagy","Nhac nho ","Ngay het han","Han su dung","English","Thai"};


	/**
	 * A single element, id 9000, built by joining lines with +. It carries inline <color=...> tags
	 * and \n line breaks verbatim.
	 */
	private static String[] helpTexts = {
	"<color=9900CC>Lam cach nao de kich hoat dich vu Color"
	+ " SMS?\n"
	+ "<color=003366>1. Mo <thu muc cac van de khac> va chon "
	+ "<Dang ky> option.\n"
	+ "2. Chon <Chap nhan> de dang ky.\n"
	+ "\n"
	+ "<color=9900CC>Lam cach nao de soan tin moi?\n"
	+ "<color=003366>1. chon <Tin moi>. Dien va hoan tat tin, "
	+ "sau do chon <Chap nhan>\n"
	+ "2. Chon phim <Len/Xuong> (nut cuon) de doi phong nen.\n"
	+ "3. De doi mau chu, chon <Phong chu>, bam phim <1, 2, 3, "
	+ "or 4> de doi mau chu.  Chon phim <5> de chon phong chu duoc"
	+ " nhap nhay.\n"
	+ "4. De doi mau phong nen, chon <Hinh anh>\n"
	+ "5. Chon <Gui tin> va dien vao so dien thoai nguoi hay chon "
	+ "tu danh ba lien lac. De them vao so khac chon <Them vao>."
	+ " Ban co the chon bat ky so nao\n"
	+ "6. Ban co the bo nhung so khong mong muon bang cach khong"
	+ " danh dau vao cac so do va chon <bo chon> tu danh ba.\n"
	+ "7. Chon <Gui> de gui tin nhan den nguoi nhan."
	};
	
	/**
	 * Ten entries; the trailing comma adds no element. Each one pairs by index with the entry at
	 * the same position in quickReplyEncoded.
	 */
	private static final String[] quickReplies = {
		"Toi bi tre, doi o do nhe!",
		"Ban o dau?",
		"Vui long goi lai toi.",
		"Gap lai sau",
		"Hello!", 
		"Chao buoi sang! chuc mot ngay tot lanh",
		"Mai khong quen", 
		"Toi xin loi", 
		"Toi nho ban. Chuc moi dieu tot lanh den voi ban.", 
		"Chuc ngu ngon va co cac giac mo dep!", 
	};

	/**
	 * Each entry begins with the text of the quickReplies entry at the same index, followed by
	 * four newlines and further characters. Both arrays must keep the same length and order for
	 * the pairing to hold.
	 */
	private static final String[] quickReplyEncoded = {
		"Toi bi tre, doi o do nhe!\n\n\n\n0000KYCXCBEK[R[[[[ddg]mm  \n\n",
		"Ban o dau?\n\n\n\n0000LQYCB@H[JBogwd\n\n",
		"Vui long goi lai toi.\n\n\n\n0000QX\rCBA[[nfm\n\n",
		"Gap lai sau\n\n\n\n0000PZd@CBJ]vvs[[S[T    ll\r\n\n",
		"Hello!\n\n\n\n0000KYCPCBOK[H[[Zw }}tl\r\n\n", 
		"Chao buoi sang! chuc mot ngay tot lanh\n\n\n\n0000aHpC@Cer  \n\n",
		"Mai khong quen\n\n\n\n0000J[PC@DeuuaK[X\n\n",
		"Toi xin loi\n\n\n\n0000cHaC@BIIIW  d\r\n\n",
		"Toi nho ban. Chuc moi dieu tot lanh den voi ban.\n\n\n\n0000Q[@HC@@[[YJIIIvw  |d\n\n", 
		"Chuc ngu ngon va co cac giac mo dep!\n\n\n\n0000jLHC@Ammivvdg\n\n",
	};

	/**
	 * Reads the static appName, so reassigning that field changes the result for every instance.
	 */
	public String getName() { 
		return appName; 
	}

	// The thousands of the id select the table, the remainder the entry.
	public String lookupName(int id){
		String s="";
		// Example: 4008 / 1000 = 4 selects messageTexts and 4008 % 1000 = 8 picks its ninth entry.
		// A selector with no case, such as 6, 7, 0 for ids below 1000, or any negative id, leaves
		// s as the empty literal. A remainder past the table's end throws
		// ArrayIndexOutOfBoundsException.
		switch(id/1000)
		{
		case 1: s=menuLabels[id%1000];break;
		case 2: s=commandLabels[id%1000];break;
		case 3: s=settingLabels[id%1000];break;
		case 4: s=messageTexts[id%1000];break;
		case 5: s=alertTexts[id%1000];break;
		case 8: s=fieldLabels[id%1000];break;
		case 9: s=helpTexts[id%1000];break;
		}
		return s;
	}
	
	/**
	 * Returns the static array itself, so a caller writing into it changes the table for every
	 * instance; getValues does the same.
	 */
	public String[] getKeys(){
		return quickReplies;
	}
	public String[] getValues(){
		return quickReplyEncoded;
	}
	/**
	 * Public, static and not final, so any code may reassign these values for the whole
	 * application.
	 */
	public static String appName = "Color SMS";
	public static String version = "Ver 1.6";
}
