/*
 * Builds every data file the game loads and writes them under src/main/resources: an animation
 * file with all screen texts and drawing commands, a one-image tile sheet, a map file with three
 * stage layouts, and one-note MIDI sounds. Drawing is described as short arrays called layers,
 * which buildNodes groups into frames, pages and 39 numbered nodes. animation() then flattens that
 * tree into start and end index tables. Labels created while nodes are built become texts row 1,
 * so texts() has to run after buildNodes, as animation() arranges.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files, in the formats their readers expect, under src/main/resources:
 * /png/png0.png (AnimationPlayer.loadImages), /res/game.jAni (AnimationPlayer.loadAnimation),
 * /res/176x220.jMef (TileMap.loadLevel) and the sounds in /snd (one-note MIDI files).
 * Art and sound are plain placeholders: flat colour blocks and single notes.
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData
{
	/**
	 * Output root, relative to the working directory; write() appends paths that begin with a
	 * slash.
	 */
	static final String OUT = "src/main/resources";

	// ---------------------------------------------------------------- texts (animations.stringTable)

	/** Row 1 is not read by the code; it holds the labels drawn by type 4 layers. */
	static final List<String> labels = new ArrayList<>();

	/**
	 * Texts row 15: node 26 draws entry slot on each tool icon, so the eleven entries match tool
	 * pages 0..10.
	 */
	static final String[] TOOL_LABELS = { "浇", "割", "捉", "挖", "栽", "喂", "耕", "碎", "采", "治", "播" };
	/** Icon label per item icon page (stock column 2). */
	static final String[] ICON_LABELS = { "菜", "莓", "萝", "薯", "米", "瓜", "西", "果", "种", "篮", "壶", "壶", "锄", "锄", "镰", "镰", "锤", "锤", "苗" };
	/**
	 * Texts row 16: entries 8..14 are the seeds of crops 0..6, and texts() builds their
	 * descriptions from that pairing.
	 */
	static final String[] ITEM_NAMES = { "白菜", "草莓", "萝卜", "土豆", "玉米", "南瓜", "西瓜", "苹果",
			"白菜种子", "草莓种子", "萝卜种子", "土豆种子", "玉米种子", "南瓜种子", "西瓜种子", "果树苗",
			"竹篮", "小水壶", "大水壶", "锄头", "大锄头", "镰刀", "长镰刀", "锤子", "铁锤" };

	/**
	 * Returns 22 text rows in the order the game indexes them. Row 1 is the labels list, which
	 * stays empty until buildNodes has run.
	 */
	static String[][] texts()
	{
		// Row 0 has 28 entries: 0..11 are named, 26 and 27 are set, and the rest are empty
		// strings. Using empty strings instead of nulls means writeUTF in animation() never
		// receives a null.
		String[] menu = new String[28];
		java.util.Arrays.fill(menu, "");
		String[] named = { "继续游戏", "新游戏", "读取进度", "排行榜", "声音", "游戏帮助", "关于", "退出", "开", "关", "", "按键说明" };
		System.arraycopy(named, 0, menu, 0, named.length);
		menu[26] = "确定";
		menu[27] = "上下键选择";
		// Row 7: the digit strings that node 28 draws, one page per digit.
		String[] digits = new String[10];
		for(int i = 0; i < 10; i++)
			digits[i] = String.valueOf(i);
		// Row 12 has 13 entries, and those left empty stay as empty strings rather than nulls.
		String[] settings = new String[13];
		java.util.Arrays.fill(settings, "");
		settings[0] = "欢迎来到农场！我是信息屋的管理员。先到仓库把种子取到身上，用锄头把空地翻成耕地，站在耕地中间播种，再用水壶浇水。作物成熟后用竹篮或镰刀收获，拿到市场卖掉换金币。按右软键打开商店，可以查看物品、换工具、存档和读档。以后有问题随时来信息屋找我。";
		settings[2] = "种植知识";
		settings[3] = "果园知识";
		settings[4] = "返回";
		settings[5] = "天气预报";
		settings[8] = "我能预知天气和市场行情。";
		settings[9] = "只要付给我10个金币，我就告诉你后天会发生什么。";
		settings[12] = "祝你经营顺利！";
		// Row 18 has 26 entries: 0..7 crops, 8..14 seeds, and 15..25 the eleven tool and book
		// texts, so every entry is filled.
		String[] descriptions = new String[26];
		String[] about = { "白菜：一至六月生长，四夜可收。", "草莓：只在四至六月生长，收成多。", "萝卜：四季都能种，四夜可收。",
				"土豆：四季都能种，五夜可收。", "玉米：四季都能种，五夜可收。", "南瓜：六至十二月生长，三夜可收。",
				"西瓜：六至九月生长，收成多。", "苹果：果树结的果实，价钱高。" };
		System.arraycopy(about, 0, descriptions, 0, about.length);
		// Seed i names crop i - 8; for example, i = 8 gives 白菜种子 growing 白菜.
		for(int i = 8; i <= 14; i++)
			descriptions[i] = ITEM_NAMES[i] + "：种在耕地上，长出" + ITEM_NAMES[i - 8] + "。";
		String[] tools = { "果树苗：种在树坑里，长成果树。", "竹篮：采摘面前一格的作物。", "小水壶：装满可浇三次水。",
				"大水壶：装满可浇十次水。", "锄头：向前翻两格地。", "大锄头：向前翻三格地。", "镰刀：收割面前一格。",
				"长镰刀：收割面前两格。", "锤子：敲碎石头，可用十次。", "铁锤：敲碎石头，永不损坏。",
				"先知之书：进商店时能看到今天的行情。" };
		System.arraycopy(tools, 0, descriptions, 15, tools.length);
		// Row 20: ten rank names built from the numerals, 第一名 through 第十名.
		String[] ranks = new String[10];
		String[] numbers = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
		for(int i = 0; i < 10; i++)
			ranks[i] = "第" + numbers[i] + "名";
		// Position in this array is the row index the game reads; Phone.text(0, 1), for instance,
		// is 新游戏.
		return new String[][] {
			menu,
			labels.toArray(new String[0]),
			{ "进度一", "进度二", "进度三", "", "空栏位" },
			{ "你继承了一座小农场。", "耕地、播种、浇水，等作物长大后收获，拿到市场出售换取金币。",
				"每天大约一分半钟，夜里作物长大一天。", "浇过水的地一夜后就会变干，作物连续两夜没有浇水就会枯死。",
				"作物有各自的季节：白菜一至六月，草莓四至六月，萝卜、土豆、玉米四季都能种，南瓜六至十二月，西瓜六至九月。",
				"果园：用挖坑工具在空地上挖树坑，手持果树苗对着树坑栽种。果树三夜后结果，要及时除虫。",
				"身上最多带十二种物品，其余的放进仓库。", "每关都有目标，在年底前完成就能过关。",
				"第一关要让金币超过3000，第二关要攒下60个苹果，第三关经营一整年，看能否进入排行榜。",
				"商店里可以查看物品、换工具、查看关卡目标，也可以存档和读档。", "市场里可以买种子、工具和先知之书，也能把收成卖掉换金币。",
				"信息屋的管理员只收10个金币，就能告诉你后天的天气和行情。",
				"暴风雨会毁掉作物和果树，霜冻会冻死刚种下的作物，下雨会浇湿翻好的地。" },
			{ "我的农场", "一款手机上的农场经营游戏。", "屏幕大小：176×220。",
				"在这里，你要开垦荒地，种菜种树，照料作物，和天气与害虫斗智斗勇。",
				"春夏秋冬，每个季节都有适合的作物，价钱每天都在变化。", "信息屋的管理员会教你种田，还能预报天气和行情。",
				"市场里可以买种子、工具和先知之书，也可以卖掉收成。", "一年十二个月，每月三十天，年底前完成本关目标就能进入下一关。",
				"果园里的苹果最值钱，但要小心害虫。", "进度有三个栏位，随时可以存档和读档。", "排行榜记录最高的十个金币数。",
				"每天的市场行情都不一样，有时平稳，有时上涨，有时下跌。", "买了先知之书，每次进商店都能看到今天的行情。",
				"天气也会变化，暴风雨、霜冻、雨天和小偷都会影响你的农场。", "画面和声音都是简单的占位素材。", "祝你玩得开心！" },
			{ "方向键：先转身，再按一次向前走。", "确定键：使用当前工具，或进入面前的房屋。", "*键：切换可用的工具。",
				"#键：打开物品栏，选择手持的物品。", "左软键：回到主菜单，可以继续游戏。", "右软键：打开商店。",
				"信息屋：第一次进入有教学，以后可以听知识和买天气预报。", "仓库：左右键切换仓库和身上，确定键移动物品。",
				"市场：买卖物品，左右键调整数量，确定键成交。",
				"工具：浇水、收割、捉虫、挖坑、栽树、喂虫、耕地、碎石、采摘、治虫、播种，手持的物品决定能用哪些工具。",
				"主菜单：上下键选择，确定键或左软键进入。", "商店：上下键选择，确定键进入，右软键回到游戏。", "仓库：上下键选择物品，右软键离开。", "信息屋的选单：上下键选择，确定键确认。",
				"帮助、关于和按键说明：上下键滚动，确定键或右软键返回。" },
			{ "今天", "明天", "后天" },
			digits,
			{ "", "", "物品", "工具", "关卡目标", "存档", "读档" },
			{ "第一关：在今年年底前，让金币超过3000。", "第二关：在今年年底前，拥有60个苹果。", "第三关：经营一整年，让金币进入排行榜前十名。" },
			{ "行情平稳", "价格上涨", "价格下跌" },
			{ "", "有暴风雨，田里的作物和果树都会被毁。", "有霜冻，刚种下的作物会冻死。", "有雨，翻好的地都会被浇湿。",
				"有小偷，果园里的果树会被偷走一半。", "丰收日，双倍收获" },
			settings,
			{ "耕地：手持锄头，面向空地按确定键，一次翻两格地，大锄头能翻三格。", "播种：手持种子，站在耕地中间按确定键，身边九格耕地都会种上。",
				"浇水：手持水壶按确定键，浇湿身边九格。水用完了，面向水塘按确定键加满。", "浇过水的地一夜后变干，要记得再浇。",
				"作物长到一定天数就能收获，长得越久收成越多，九夜后会烂掉。", "每种作物只在适合的月份生长，过了季节会枯死。" },
			{ "果园：手持任何物品，用挖坑工具对着空地按确定键，挖出树坑。", "手持果树苗，面向树坑按确定键，种下果树。",
				"果树三夜后结果，五夜后果实更多，八夜后老死。", "果树每夜都会招来害虫，手持作物用喂虫工具引走它们，否则两夜后果树会死。",
				"有时果树上会长出小虫或大虫，分别用捉虫和治虫工具对付。", "果实成熟后，用竹篮或镰刀对着果树收获苹果。" },
			TOOL_LABELS,
			ITEM_NAMES,
			ICON_LABELS,
			descriptions,
			{ "我可以告诉你后天的天气和行情，只要10个金币。按确定键付钱，按右软键离开。" },
			ranks,
			{ "新的一个月开始了，留意作物的季节。", "水壶里的水用完了，到水塘边加满吧。", "工具用坏了。", "种子用完了。", "身上最多只能带十二种物品。" },
		};
	}

	/**
	 * Appends to texts row 1 and returns the new index. Equal texts are not merged, so each call
	 * adds an entry.
	 */
	static int label(String text)
	{
		labels.add(text);
		return labels.size() - 1;
	}

	// ---------------------------------------------------------------- layers

	static short[] rect(int x, int y, int w, int h, int rgb)
	{
		// Type 6 rectangle. The colour is split into the red-green pair rgb >> 8 and the blue
		// byte, so 0xF0E8C8 becomes 0xF0E8 and 0xC8.
		return s(6, x, y, w, h, rgb >> 8, rgb & 0xFF);
	}

	/** Type 4: one line of a texts row; light text gets a one-pixel black shadow. */
	static short[] line(int row, int index, int x, int y, int rgb)
	{
		// After row, x, y and index come the shadow flag from shadow() and the colour, split as in
		// rect.
		return s(4, row, x, y, index, 1, 0, shadow(rgb), rgb >> 8, 0, rgb & 0xFF);
	}

	static int shadow(int rgb)
	{
		// Returns 1 for colours that ink() pairs with black, so WHITE and YELLOW get a shadow and
		// INK does not.
		return ink(rgb) == BLACK ? 1 : 0;
	}

	/** Type 4 without the shadow, for the one-character labels on icons. */
	static short[] mark(int row, int index, int x, int y, int rgb)
	{
		return s(4, row, x, y, index, 1, 0, 0, rgb >> 8, 0, rgb & 0xFF);
	}

	static short[] label(String text, int x, int y, int rgb)
	{
		// Adds the text to row 1 and draws it as a shadowed line.
		return line(1, label(text), x, y, rgb);
	}

	/** Type 5: drawText(kind) over the area x, y, w, h. */
	static short[] text(int kind, int x, int y, int w, int h, int rgb)
	{
		// The kind goes last, after the same shadow flag and split colour that line uses.
		return s(5, 0, x, y, w, h, 0, shadow(rgb), rgb >> 8, 0, rgb & 0xFF, kind);
	}

	/** Type 16: drawSpecial(kind, index) at x, y. */
	static short[] sprite(int kind, int index, int x, int y)
	{
		// Kind sits in the low byte and index above it: kind 3 with index 100 gives 3 | 25600 =
		// 25603, which still fits a short. An index above 127 would overflow into a negative
		// short.
		return s(16, x, y, kind | (index << 8));
	}

	/** Type 17: drawGauge(kind) over the area x, y, w, h. */
	static short[] gauge(int kind, int x, int y, int w, int h)
	{
		return s(17, x, y, w, h, kind);
	}

	static short[] s(int... values)
	{
		// Each value is narrowed to 16 bits, so 0xF0E8 keeps its bit pattern but reads back as a
		// negative short.
		short[] layer = new short[values.length];
		for(int i = 0; i < values.length; i++)
			layer[i] = (short) values[i];
		return layer;
	}

	/** A panel with a two-pixel border. */
	static List<short[]> panel(int x, int y, int w, int h, int rgb, int border)
	{
		List<short[]> list = new ArrayList<>();
		// The border is drawn first and the inner area inset two pixels on every side, so only a
		// two-pixel ring of border shows.
		list.add(rect(x, y, w, h, border));
		list.add(rect(x + 2, y + 2, w - 4, h - 4, rgb));
		return list;
	}

	// ---------------------------------------------------------------- nodes, pages, frames

	static class Frame
	{
		/**
		 * Written into the durations table as a single byte.
		 */
		int duration;
		List<short[]> layers = new ArrayList<>();
	}

	/**
	 * Node count; any node that buildNodes leaves without pages still gets one empty page.
	 */
	static final int NODES = 39;
	@SuppressWarnings("unchecked")
	static final List<List<Frame>>[] nodes = new List[NODES];

	/**
	 * Flattens Lists of layers into the frame. Any other part, null included, is cast and kept as
	 * a single layer, so a null holds a layer position open.
	 */
	static Frame frame(int duration, Object... parts)
	{
		Frame frame = new Frame();
		frame.duration = duration;
		for(Object part : parts)
		{
			if(part instanceof List)
				for(Object layer : (List<?>) part)
					frame.layers.add((short[]) layer);
			else
				frame.layers.add((short[]) part);
		}
		// A frame with no layers gets one null layer, which keeps its layer range in animation()
		// from being empty; the null is written as a zero-length layer.
		if(frame.layers.isEmpty())
			frame.layers.add(null);
		return frame;
	}

	static List<Frame> page(Frame... frames)
	{
		List<Frame> page = new ArrayList<>();
		for(Frame frame : frames)
			page.add(frame);
		return page;
	}

	static List<Frame> still(Object... parts)
	{
		return page(frame(1, parts));
	}

	/**
	 * Pages are kept in the order they are added, and that order is the page index the game draws.
	 */
	static void add(int node, List<Frame> page)
	{
		if(nodes[node] == null)
			nodes[node] = new ArrayList<>();
		nodes[node].add(page);
	}

	// ---------------------------------------------------------------- colours

	static final int WHITE = 0xFFFFFF, BLACK = 0x000000, YELLOW = 0xFFFF40, DARK = 0x302010, PAPER = 0xF0E8C8,
			INK = 0x402000, NIGHT = 0x101040, RED = 0xFF2020, MARKET = 0xB07030;
	/**
	 * Colour of crop types 0..6, used by nodes 12..18; ICONS repeats these as its first seven
	 * entries.
	 */
	static final int[] CROPS = { 0x90E070, 0xFF4060, 0xF8F8F8, 0xC8A060, 0xFFE040, 0xFF9020, 0x106010 };
	/**
	 * Nineteen colours, one per icon page of node 22, matching ICON_LABELS entry for entry.
	 */
	static final int[] ICONS = { 0x90E070, 0xFF4060, 0xF8F8F8, 0xC8A060, 0xFFE040, 0xFF9020, 0x106010, 0xE02020,
			0xC0A000, 0xC09040, 0x80C0FF, 0x2080FF, 0xA07040, 0x704010, 0xB0B0B0, 0x808080, 0x909060, 0x505050, 0x40C040 };
	/** Tile values 1..8: path, soil, tilled, watered, water, fence, rocks, orchard pit. */
	static final int[] TILES = { 0xD8C890, 0x9C6B3C, 0x6B4423, 0x3F2A4A, 0x3070E0, 0xE8E8E8, 0x8C8C8C, 0x201008 };

	static int ink(int rgb)
	{
		// Brightness is weighted as r*3 + g*6 + b, ranging from 0 to 2550, and anything above 1200
		// gets black ink. YELLOW gives 765 + 1530 + 64 = 2359, so black; INK 0x402000 gives 192 +
		// 192 = 384, so white.
		int light = ((rgb >> 16) & 0xFF) * 3 + ((rgb >> 8) & 0xFF) * 6 + (rgb & 0xFF);
		return light > 1200 ? BLACK : WHITE;
	}

	// facing order within a group of player pages: down, up, left, right
	static final int[][] MARK = { { 6, 13, 4, 3 }, { 6, 0, 4, 3 }, { 0, 7, 3, 4 }, { 13, 7, 3, 4 } };
	/**
	 * Rectangle for the tool mark ahead of the player, listed in the same down, up, left, right
	 * order as MARK.
	 */
	static final int[][] AHEAD = { { 5, 16, 6, 6 }, { 5, -6, 6, 6 }, { -6, 5, 6, 6 }, { 16, 5, 6, 6 } };

	static List<short[]> body(int facing, int bob)
	{
		List<short[]> list = new ArrayList<>();
		// The body and face shift down by bob pixels while the facing mark stays fixed.
		list.add(rect(3, 3 + bob, 10, 12, 0x2050C0));
		list.add(rect(4, 1 + bob, 8, 5, 0xF0C090));
		int[] m = MARK[facing];
		list.add(rect(m[0], m[1], m[2], m[3], BLACK));
		return list;
	}

	static void buildNodes()
	{
		// 1 player: groups of four pages (down, up, left, right) per frameTable
		int[] actionColours = { -1, 0xFFA0A0, 0x8B4513, -2, 0xE0C060, 0x60C0FF, 0xC0C0C0, -3, 0x604020 };
		// Groups 0..2 give pages 4g..4g+3 and group 3 gives only page 12, so groups 4..8 start at
		// 13 + 4(g - 4); group 7, for example, fills pages 25..28.
		for(int group = 0; group < 9; group++)
		{
			if(group == 3)
			{
				// page 12: sowing, seeds thrown over the 3 x 3 area
				List<short[]> seeds = new ArrayList<>();
				for(int i = 0; i < 9; i++)
					seeds.add(rect(-12 + (i % 3) * 16, -12 + (i / 3) * 16, 3, 3, 0xFFFF80));
				// Page 12 faces down only. Its second frame adds nine seed dots 16 px apart, from
				// -12 to 20 on each axis.
				add(1, page(frame(2, body(0, 0)), frame(2, body(0, 1), seeds)));
				continue;
			}
			for(int facing = 0; facing < 4; facing++)
			{
				int colour = actionColours[group];
				// Group 0 alternates bob 0 and 1 on every frame, while group 7 is a single still
				// pose per facing.
				if(group == 0)
					add(1, page(frame(1, body(facing, 0)), frame(1, body(facing, 1))));
				else if(group == 7)
					add(1, still(body(facing, 0)));
				else
				{
					int[] a = AHEAD[facing];
					// The second frame moves the mark 3 px further out. Facing down with a = {5,
					// 16} gives y = 16 + 11/3 = 19; facing up gives -6 + (-11)/3 = -9, because
					// Java division truncates toward zero.
					add(1, page(frame(2, body(facing, 0), rect(a[0], a[1], a[2], a[3], colour)),
							frame(2, body(facing, 1), rect(a[0] + (a[0] - 5) / 3, a[1] + (a[1] - 5) / 3, a[2], a[3], colour))));
				}
			}
		}
		// 6 gauge: page 0 the frame with its gauge callback, page 1 the bar it clips
		add(6, still(rect(0, 0, 26, 8, 0x202020), gauge(1, 0, 0, 26, 8)));
		add(6, still(rect(0, 0, 26, 8, 0x40A0FF)));
		// 8, 9, 10 info house, warehouse, market; node 8 faces the player (left, right, up, down)
		String[] houses = { "信", "仓", "市" };
		int[] houseColours = { 0x3060C0, 0x804020, 0xD06000 };
		int house = 0;
		// Node 8 gets four pages and nodes 9 and 10 one each. The conditional null keeps the layer
		// count the same on every page.
		for(int node = 8; node <= 10; node++, house++)
		{
			// One labels entry per building, shared by all of its facing pages.
			int text = label(houses[house]);
			for(int facing = 0; facing < (node == 8 ? 4 : 1); facing++)
			{
				// Maps this page order of left, right, up, down onto MARK's rows for down, up,
				// left, right.
				int[] m = MARK[new int[] { 2, 3, 1, 0 }[facing]];
				add(node, still(rect(0, 0, 16, 16, BLACK), rect(1, 1, 14, 14, houseColours[house]),
						line(1, text, 4, 2, WHITE), node == 8 ? rect(m[0], m[1], m[2], m[3], YELLOW) : null));
			}
		}
		// 12..18 crops of types 0..6, growth stages 0..3
		for(int type = 0; type < 7; type++)
		{
			// Pages 0..3 are growth stages; only the last two show the crop's colour.
			add(12 + type, still(rect(7, 10, 2, 5, 0x40A040)));
			add(12 + type, still(rect(7, 7, 2, 8, 0x40A040), rect(4, 8, 8, 2, 0x40A040)));
			add(12 + type, still(rect(3, 4, 10, 11, 0x30A030), rect(6, 7, 4, 4, CROPS[type])));
			add(12 + type, still(rect(3, 4, 10, 11, 0x30A030), rect(4, 5, 8, 8, CROPS[type])));
		}
		// 20 orchard tree, pages 0..2, with its pests (kind 7 index 0) and fruit (index 3)
		int[][] leaves = { { 5, 3, 6, 6 }, { 3, 1, 10, 9 }, { 1, 0, 14, 11 } };
		for(int age = 0; age < 3; age++)
		{
			int[] l = leaves[age];
			// Every tree page carries the pest and fruit sprites at layers 2 and 3, whatever the
			// age.
			add(20, still(rect(7, 8, 2, 8, 0x805020), rect(l[0], l[1], l[2], l[3], 0x208020), sprite(7, 0, 0, 0), sprite(7, 3, 0, 0)));
		}
		// 21 market: 0..2 buy panels, 3 sell, 4 confirm, 5 market menu, 6 forecast offer
		String[] titles = { "购买：种子与作物", "购买：工具", "购买：书", "出售收成" };
		// The four panels share one layout, and the null on the sell panel keeps later layers at
		// the same positions as on the buy panels.
		for(int p = 0; p < 4; p++)
			add(21, still(rect(0, 0, 176, 208, PAPER), label(titles[p], 6, 4, INK), p < 3 ? label("左右翻页", 134, 4, INK) : null,
					rect(4, 18, 168, 1, INK), text(17, 8, 22, 160, 120, BLACK), rect(4, 144, 168, 1, INK),
					text(30, 8, 148, 160, 36, BLACK), label("金币", 8, 190, INK), digits(84, 190)));
		add(21, still(rect(0, 0, 176, 208, MARKET), panel(16, 50, 144, 112, PAPER, INK), label("确认交易", 52, 54, INK), text(18, 28, 76, 120, 12, BLACK),
				label("数量", 28, 96, INK), text(19, 70, 96, 60, 12, BLACK), label("金额", 28, 116, INK), digits(100, 116),
				label("左右改数量 确定成交", 24, 142, INK)));
		// The three pointers are 20 px apart, lining up one pixel below each choice at 86, 106 and
		// 126.
		add(21, still(rect(0, 0, 176, 208, MARKET), panel(40, 60, 96, 84, PAPER, INK), label("市场", 70, 64, INK), label("买东西", 64, 86, BLACK),
				label("卖东西", 64, 106, BLACK), label("离开", 64, 126, BLACK), pointers(50, 87, 20, 3)));
		add(21, still(panel(8, 120, 160, 84, PAPER, INK), text(20, 14, 126, 148, 72, BLACK)));
		// 22 item icons, one per stock column 2 value
		for(int i = 0; i < ICONS.length; i++)
			add(22, still(rect(0, 0, 14, 14, BLACK), rect(1, 1, 12, 12, ICONS[i]), mark(17, i, 3, 1, ink(ICONS[i]))));
		// 24 inventory: page 0 stays, page 1 opens and closes
		List<short[]> inventory = panel(16, 24, 144, 160, DARK, WHITE);
		List<short[]> cells = new ArrayList<>();
		// Twelve slots sit in three columns 40 px apart and rows 24 px apart; slot 4, for example,
		// lands at (80, 72).
		for(int i = 0; i < 12; i++)
			cells.add(sprite(3, i, 40 + (i % 3) * 40, 48 + (i / 3) * 24));
		add(24, still(inventory, label("物品", 72, 28, YELLOW), cells, text(10, 24, 148, 128, 28, WHITE)));
		add(24, still(inventory));
		// 25 HUD: date, tool icon, held item icon, gauge
		add(25, still(rect(0, 0, 176, 16, DARK), text(1, 2, 2, 100, 12, WHITE), sprite(1, 0, 112, 1), sprite(3, 100, 130, 1),
				sprite(8, 0, 148, 4)));
		// 26 tool icons: pages 0..10 the slots, 11..18 the disabled slots 0, 1, 4, 5, 6, 7, 8, 10
		int[] disabled = { 0, 1, 4, 5, 6, 7, 8, 10 };
		// Pages 0..10 are the enabled slots, and page 11 + j draws disabled[j] greyed, so page 12
		// is slot 1.
		for(int p = 0; p < 19; p++)
		{
			boolean on = p <= 10;
			int slot = on ? p : disabled[p - 11];
			add(26, still(rect(0, 0, 14, 14, BLACK), rect(1, 1, 12, 12, on ? 0xF0D060 : 0x606060),
					mark(15, slot, 3, 1, on ? BLACK : 0xA0A0A0)));
		}
		// 27 inventory selector, blinking
		add(27, page(frame(3, frameAround(YELLOW)), frame(3, frameAround(RED))));
		// 28 digits
		for(int d = 0; d < 10; d++)
			add(28, still(line(7, d, 0, 0, 0xFFD000)));
		// 29 orchard effects: 0 big pest, 1 fruit, 2 pests, 3 small pest
		add(29, still(rect(1, 1, 6, 5, 0x9020C0), rect(2, 2, 1, 1, WHITE)));
		add(29, still(rect(3, 3, 3, 3, RED), rect(9, 5, 3, 3, RED), rect(5, 7, 3, 3, RED)));
		add(29, still(rect(2, 9, 2, 2, BLACK), rect(11, 2, 2, 2, BLACK), rect(12, 10, 2, 2, BLACK)));
		add(29, still(rect(10, 10, 4, 3, 0x707070)));
		// 30 pointer
		add(30, page(frame(3, arrow(0)), frame(3, arrow(2))));
		// 31 warehouse
		add(31, still(rect(0, 0, 176, 208, 0x303050), label("仓库", 70, 4, YELLOW), label("仓库里", 8, 22, YELLOW),
				label("身上", 96, 22, YELLOW), rect(90, 22, 1, 150, WHITE), text(8, 8, 38, 80, 132, WHITE),
				text(9, 96, 38, 76, 132, WHITE), rect(4, 174, 168, 1, WHITE), text(16, 8, 178, 160, 12, WHITE),
				label("左右切换 确定移动 右软键离开", 4, 194, 0xC0C0C0)));
		// 32 shop: 0 main; 2/1 tool screen; 4/3 save and load slots; 6/5 stage goals
		List<short[]> entries = new ArrayList<>();
		for(int i = 0; i < 5; i++)
		{
			// Five entries 22 px apart using text kinds 3..7, each with a kind 2 sprite to its
			// left.
			entries.add(text(3 + i, 40, 48 + i * 22, 100, 12, WHITE));
			entries.add(sprite(2, i, 26, 49 + i * 22));
		}
		add(32, still(rect(0, 0, 176, 208, 0x204020), label("商店", 70, 4, YELLOW), rect(4, 22, 168, 16, BLACK),
				text(2, 6, 24, 164, 12, WHITE), entries, label("金币", 40, 168, YELLOW), digits(130, 168)));
		List<short[]> toolPanel = panel(16, 20, 144, 168, DARK, WHITE);
		List<short[]> icons = new ArrayList<>();
		for(int i = 0; i < 11; i++)
		{
			// Eleven tool icons in four columns 30 px apart and rows 34 px apart; each kind 6
			// sprite sits 8 px left of and 3 px below its kind 5 icon.
			icons.add(sprite(5, i, 44 + (i % 4) * 30, 50 + (i / 4) * 34));
			icons.add(sprite(6, i, 36 + (i % 4) * 30, 53 + (i / 4) * 34));
		}
		add(32, still(toolPanel, label("选择工具", 52, 26, YELLOW), icons, label("确定换工具 右软键返回", 22, 166, 0xC0C0C0)));
		add(32, still(toolPanel));
		List<short[]> slotPanel = panel(24, 40, 128, 120, DARK, WHITE);
		// The three slot texts are 24 px apart, and the pointers use the same step starting one
		// pixel lower.
		add(32, still(slotPanel, label("选择进度栏位", 34, 46, YELLOW), text(22, 56, 76, 80, 12, WHITE),
				text(23, 56, 100, 80, 12, WHITE), text(24, 56, 124, 80, 12, WHITE), pointers(42, 77, 24, 3)));
		add(32, still(slotPanel));
		List<short[]> goalPanel = panel(8, 40, 160, 120, DARK, WHITE);
		add(32, still(goalPanel, line(8, 4, 52, 46, YELLOW), label("第一关：金币超过3000", 30, 76, WHITE),
				label("第二关：苹果攒够60个", 30, 100, WHITE), label("第三关：进入排行榜", 30, 124, WHITE), pointers(16, 77, 24, 3)));
		add(32, still(goalPanel));
		// 33 notice
		add(33, still(panel(8, 136, 160, 64, 0x000040, WHITE), text(29, 14, 142, 148, 52, WHITE)));
		// 34 popups: page 0 (with the speaker) and 1, the text area at layer 11 of page 0; 3/2 settings
		List<short[]> box = panel(4, 124, 168, 80, 0x000040, WHITE);
		// Box (2 layers), six face rects and the label occupy layers 0..8, and the two nulls fill
		// 9 and 10, so the text area falls at layer 11.
		add(34, still(box, rect(8, 98, 26, 26, WHITE), rect(9, 99, 24, 24, 0xF0C090), rect(9, 99, 24, 6, 0x804000),
				rect(14, 108, 3, 3, BLACK), rect(25, 108, 3, 3, BLACK), rect(16, 117, 10, 2, 0x800000), label("管理员", 38, 110, WHITE),
				null, null, text(11, 12, 130, 152, 48, WHITE)));
		add(34, still(box, text(11, 12, 130, 152, 48, WHITE)));
		List<short[]> settings = panel(28, 48, 120, 104, 0x000040, WHITE);
		List<short[]> choices = new ArrayList<>();
		for(int i = 0; i < 4; i++)
			choices.add(text(12 + i, 56, 74 + i * 18, 88, 12, WHITE));
		// Four choices 18 px apart, with four pointers on the same step.
		add(34, still(settings, label("信息屋", 64, 54, YELLOW), choices, pointers(42, 75, 18, 4)));
		add(34, still(settings));
		// 35 main menu
		List<short[]> scene = new ArrayList<>();
		scene.add(rect(0, 0, 176, 120, 0x80C0FF));
		scene.add(rect(0, 120, 176, 88, 0x60A030));
		scene.add(rect(140, 12, 20, 20, 0xFFE040));
		scene.add(rect(20, 84, 34, 36, 0xC04020));
		scene.add(rect(30, 100, 12, 20, 0x603010));
		for(int i = 0; i < 4; i++)
			scene.add(rect(70, 96 + i * 6, 90, 3, TILES[2]));
		scene.add(label("我的农场", 52, 40, INK));
		scene.addAll(panel(28, 138, 120, 20, WHITE, INK));
		scene.add(text(27, 28, 142, 120, 12, BLACK));
		scene.add(rect(0, 192, 176, 16, DARK));
		scene.add(text(31, 4, 194, 168, 12, WHITE));
		// Both frames share the scene, but the arrows appear only in the first, so they blink
		// every 4 frames.
		add(35, page(frame(4, scene, label("▲", 83, 124, WHITE), label("▼", 83, 160, WHITE)), frame(4, scene)));
		// 36 result: 0 success, 1 failure; shown for 20 frames forward and 20 back
		add(36, page(frame(20, panel(16, 60, 144, 90, 0xFFF0C0, INK), label("恭喜过关！", 50, 66, RED), text(21, 24, 86, 128, 56, INK))));
		add(36, page(frame(20, panel(16, 60, 144, 90, 0xFFF0C0, INK), label("很遗憾，挑战失败", 22, 66, RED), text(21, 24, 86, 128, 56, INK))));
		// 37 night: 0 falls asleep, 1 wakes
		add(37, page(frame(4, rect(0, 0, 176, 208, NIGHT)), frame(8, rect(0, 0, 176, 208, 0x000010), label("夜深了，休息一下……", 16, 96, WHITE))));
		add(37, page(frame(8, rect(0, 0, 176, 208, 0x204080), label("新的一天开始了", 24, 96, WHITE))));
		// 38 lists: 0 scores, 1 text screens
		add(38, still(rect(0, 0, 176, 208, 0x202040), label("排行榜", 61, 6, YELLOW), text(28, 20, 28, 136, 156, WHITE),
				label("确定键返回", 8, 194, 0xC0C0C0)));
		add(38, still(rect(0, 0, 176, 208, 0x202040), text(26, 8, 6, 160, 12, YELLOW), rect(4, 20, 168, 1, WHITE),
				text(25, 8, 24, 160, 168, WHITE), label("上下滚动 确定键返回", 8, 194, 0xC0C0C0)));
		// nodes the code never draws get one empty page
		for(int node = 0; node < NODES; node++)
			if(nodes[node] == null)
				add(node, still());
	}

	static List<short[]> digits(int x, int y)
	{
		List<short[]> list = new ArrayList<>();
		// Six digit sprites, the i-th placed 6 px left of x, so index 0 is the rightmost place.
		for(int i = 0; i < 6; i++)
			list.add(sprite(4, i, x - i * 6, y));
		return list;
	}

	static List<short[]> pointers(int x, int y, int step, int count)
	{
		List<short[]> list = new ArrayList<>();
		// The i-th pointer is step pixels below the one before it.
		for(int i = 0; i < count; i++)
			list.add(sprite(6, i, x, y + i * step));
		return list;
	}

	static List<short[]> frameAround(int rgb)
	{
		List<short[]> list = new ArrayList<>();
		// An 18 × 18 outline two pixels wide, running from -2 to 15 around a 14 × 14 icon at the
		// origin.
		list.add(rect(-2, -2, 18, 2, rgb));
		list.add(rect(-2, 14, 18, 2, rgb));
		list.add(rect(-2, 0, 2, 14, rgb));
		list.add(rect(14, 0, 2, 14, rgb));
		return list;
	}

	static List<short[]> arrow(int dx)
	{
		List<short[]> list = new ArrayList<>();
		// A red triangle in three steps; the dx of 0 or 2 makes node 30 nudge it sideways.
		list.add(rect(dx, 1, 2, 10, RED));
		list.add(rect(dx + 2, 3, 2, 6, RED));
		list.add(rect(dx + 4, 5, 2, 2, RED));
		return list;
	}

	static byte[] animation() throws IOException
	{
		// Has to run before texts(), which reads the labels it fills. A second call would append
		// every page to the nodes again.
		buildNodes();
		List<List<Frame>> pages = new ArrayList<>();
		List<Frame> frames = new ArrayList<>();
		List<short[]> layers = new ArrayList<>();
		int pageCount = 0, frameCount = 0;
		// Pages and frames are counted first because frame entries are numbered only after all
		// page entries.
		for(List<List<Frame>> node : nodes)
			for(List<Frame> page : node)
			{
				pageCount++;
				frameCount += page.size();
			}
		// one index space: nodes, then page entries, then frames
		short[] start = new short[NODES + pageCount + frameCount];
		short[] end = new short[start.length];
		byte[] durations = new byte[frameCount];
		for(int n = 0; n < NODES; n++)
		{
			// Node n points at the page entries about to be appended; node 0, with one page, gets
			// start = end = 39.
			start[n] = (short) (NODES + pages.size());
			end[n] = (short) (start[n] + nodes[n].size() - 1);
			for(List<Frame> page : nodes[n])
			{
				int entry = NODES + pages.size();
				pages.add(page);
				// A page entry points at its frames, which are numbered after all NODES +
				// pageCount node and page entries.
				start[entry] = (short) (NODES + pageCount + frames.size());
				end[entry] = (short) (start[entry] + page.size() - 1);
				for(Frame frame : page)
				{
					int f = NODES + pageCount + frames.size();
					durations[frames.size()] = (byte) frame.duration;
					frames.add(frame);
					// A frame entry holds its inclusive range in the flat layer list. Every frame
					// has at least one layer, so end is never below start.
					start[f] = (short) layers.size();
					layers.addAll(frame.layers);
					end[f] = (short) (layers.size() - 1);
				}
			}
		}
		String[][] texts = texts();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Four tagged sections follow: 2 for texts, 3 for the start and end tables, 4 for
		// durations and 6 for layers.
		out.writeShort(4);
		out.writeByte(2);
		out.writeShort(texts.length);
		for(String[] row : texts)
		{
			out.writeShort(row.length);
			// writeUTF writes a two-byte length followed by modified UTF-8, so each string must
			// encode to at most 65535 bytes.
			for(String s : row)
				out.writeUTF(s);
		}
		out.writeByte(3);
		out.writeShort(start.length);
		for(short v : start)
			out.writeShort(v);
		out.writeShort(end.length);
		for(short v : end)
			out.writeShort(v);
		out.writeByte(4);
		out.writeShort(durations.length);
		out.write(durations);
		out.writeByte(6);
		out.writeShort(layers.size());
		for(short[] layer : layers)
		{
			// A null layer is written as a length of 0 with no values after it.
			out.writeShort(layer == null ? 0 : layer.length);
			if(layer != null)
				for(short v : layer)
					out.writeShort(v);
		}
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- images

	static byte[] images() throws IOException
	{
		// one image: the tile sheet, 8 tiles of 16 x 16 in one row, one flat colour per tile value
		BufferedImage sheet = new BufferedImage(128, 16, BufferedImage.TYPE_INT_RGB);
		// Column x takes TILES[x / 16], so pixels 16..31 use TILES[1], the colour for tile value
		// 2.
		for(int x = 0; x < 128; x++)
			for(int y = 0; y < 16; y++)
				sheet.setRGB(x, y, TILES[x / 16]);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", png);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A leading 1, then the PNG's length as a short, then its bytes.
		out.writeByte(1);
		out.writeShort(png.size());
		out.write(png.toByteArray());
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- map

	static final int WIDTH = 24, HEIGHT = 20;

	/** Stage 0..2; tile values 1 path, 2 soil, 5 water, 6 fence, 7 rocks. */
	static byte[][] level(int stage)
	{
		// Rows are y and columns x, so cells are map[y][x]; every cell starts as path, value 1.
		byte[][] map = new byte[HEIGHT][WIDTH];
		for(byte[] row : map)
			java.util.Arrays.fill(row, (byte) 1);
		fill(map, 7, 4, 15, 11, 2);
		fill(map, 2, 13, 15, 17, 2);
		fill(map, 18, 10, 22, 17, 2);
		fill(map, 2, 6, 3, 8, 5);
		fill(map, 18, 0, 18, 7, 6);
		fill(map, 0, 19, 23, 19, 6);
		int[][] rocks = { { 9, 12 }, { 10, 12 }, { 5, 9 }, { 12, 16 }, { 20, 5 } };
		// Stage s places the first 3 + s rocks: three on stage 0, all five on stage 2.
		for(int i = 0; i < rocks.length - 2 + stage; i++)
			map[rocks[i][1]][rocks[i][0]] = 7;
		if(stage > 0)
			fill(map, 18, 10, 22, 17 - stage, 2);
		// Stage 2 widens the upper field by one column, to x = 16, over the same rows 4..11.
		if(stage == 2)
			fill(map, 16, 4, 16, 11, 2);
		return map;
	}

	static void fill(byte[][] map, int x0, int y0, int x1, int y1, int value)
	{
		for(int y = y0; y <= y1; y++)
			for(int x = x0; x <= x1; x++)
				map[y][x] = (byte) value;
	}

	static byte[] mapFile() throws IOException
	{
		// header table: the object type of each row
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		// Three header rows give object types 8, 9 and 10, the node numbers of the info house,
		// warehouse and market.
		h.writeByte(3);
		for(int type = 8; type <= 10; type++)
		{
			h.writeByte(1);
			h.writeShort(type);
		}
		List<byte[]> levels = new ArrayList<>();
		for(int stage = 0; stage < 3; stage++)
		{
			ByteArrayOutputStream level = new ByteArrayOutputStream();
			DataOutputStream l = new DataOutputStream(level);
			l.writeByte(1);
			l.writeShort(WIDTH);
			l.writeShort(HEIGHT);
			l.writeByte(1);
			l.writeByte(0);
			l.writeShort(WIDTH);
			l.writeShort(HEIGHT);
			// The tile bytes are written row by row, 24 per row for 20 rows.
			for(byte[] row : level(stage))
				l.write(row);
			// objects {x, y, header row}: info house, warehouse, market
			l.writeByte(3);
			// Buildings at x = 3, 5 and 7 on row 2, each naming header row i; each one is written
			// as a count of 3 followed by three shorts.
			for(int i = 0; i < 3; i++)
			{
				l.writeByte(3);
				l.writeShort(3 + i * 2);
				l.writeShort(2);
				l.writeShort(i);
			}
			l.writeByte(0);
			levels.add(level.toByteArray());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(header.size());
		out.write(header.toByteArray());
		out.writeByte(levels.size());
		out.writeShort(16);
		out.writeShort(16);
		// level i's int is read last of i + 1 and skips the ints after it and the levels before it
		int before = 0;
		for(int i = 0; i < levels.size(); i++)
		{
			// Each level is 514 bytes (11 header bytes, 480 tiles, 22 object bytes and 1 closing
			// byte), so the ints are 8, 518 and 1028. After level 0's int, 8 skips the two
			// remaining ints; after level 2's, 1028 skips levels 0 and 1.
			out.writeInt((levels.size() - 1 - i) * 4 + before);
			before += levels.get(i).length;
		}
		for(byte[] level : levels)
			out.write(level);
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- sounds

	/** A format 0 MIDI file playing one note on the given instrument. */
	static byte[] note(int program, int key, int ticks) throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// Delta 0 program change on the first channel, then delta 0 note on at velocity 96.
		track.write(new byte[] { 0, (byte) 0xC0, (byte) program, 0, (byte) 0x90, (byte) key, 96 });
		// The note-off delta is a two-byte variable-length number, valid below 16384 ticks: 384
		// gives 0x83 0x00 and 96 gives 0x80 0x60.
		track.write(new byte[] { (byte) (0x80 | (ticks >> 7)), (byte) (ticks & 0x7F), (byte) 0x80, (byte) key, 0 });
		// Delta 0 end-of-track meta event, which closes the track.
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		// Format 0, one track, 96 ticks per quarter note, so 384 ticks lasts four beats.
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		out.write(track.toByteArray());
		return bytes.toByteArray();
	}

	static void write(String path, byte[] data) throws IOException
	{
		// The path has to begin with a slash because it is appended to OUT directly.
		File file = new File(OUT + path);
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
	}

	public static void main(String[] args) throws IOException
	{
		// animation() runs buildNodes, so it is called only once per run.
		write("/res/game.jAni", animation());
		write("/png/png0.png", images());
		write("/res/176x220.jMef", mapFile());
		String[] sounds = { "copyright", "spring", "summer", "autumn", "win", "false", "dingdong" };
		// Each row gives program, key and ticks for the sound at the same index; key 60 is middle
		// C.
		int[][] notes = { { 0, 60, 384 }, { 73, 67, 384 }, { 24, 72, 384 }, { 42, 55, 384 }, { 56, 79, 192 }, { 32, 43, 192 }, { 14, 84, 96 } };
		for(int i = 0; i < sounds.length; i++)
			write("/snd/" + sounds[i], note(notes[i][0], notes[i][1], notes[i][2]));
	}
}
