package com.brinorix.mi.charting;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The named colour ramps offered for heat and band colouring (maps, group heat maps). Each ramp
 * runs from a light colour for low values to a strong colour for high values (or through a
 * middle colour for the diverging ramps), and is given in as many steps as asked for.
 */
public class HeatColourSets {

	/**
	 * One ramp: its colours as hex strings (#RRGGBB), low values first, and its place in the
	 * list of ramps.
	 */
	public static class HeatColourSet {
		private String name;
		private ArrayList<String> colours;
		private int sortOrder;

		public HeatColourSet(String name, ArrayList<String> colours, int sortOrder) {
			this.name = name;
			this.colours = colours;
			this.sortOrder = sortOrder;
		}

		public String getName() {
			return name;
		}

		public ArrayList<String> getColours() {
			return colours;
		}

		public int getSortOrder() {
			return sortOrder;
		}
	}

	/** name, then the colours the ramp passes through */
	private static final Object[][] RAMPS = {
			{ "BLUES", new Color(0xEF, 0xF3, 0xFF), new Color(0x08, 0x51, 0x9C) },
			{ "GREENS", new Color(0xED, 0xF8, 0xE9), new Color(0x00, 0x6D, 0x2C) },
			{ "REDS", new Color(0xFE, 0xE5, 0xD9), new Color(0xA5, 0x0F, 0x15) },
			{ "ORANGES", new Color(0xFE, 0xED, 0xDE), new Color(0xA6, 0x36, 0x03) },
			{ "PURPLES", new Color(0xF2, 0xF0, 0xF7), new Color(0x54, 0x27, 0x8F) },
			{ "GREYS", new Color(0xF7, 0xF7, 0xF7), new Color(0x25, 0x25, 0x25) },
			{ "YELLOWRED", new Color(0xFF, 0xFF, 0xB2), new Color(0xFD, 0x8D, 0x3C), new Color(0xBD, 0x00, 0x26) },
			{ "REDYELLOWGREEN", new Color(0xD7, 0x19, 0x1C), new Color(0xFF, 0xFF, 0xBF), new Color(0x1A, 0x96, 0x41) },
			{ "REDBLUE", new Color(0xCA, 0x00, 0x20), new Color(0xF7, 0xF7, 0xF7), new Color(0x05, 0x71, 0xB0) } };

	/**
	 * Every ramp in the given number of steps, by name, in list order.
	 */
	public static LinkedHashMap<String, HeatColourSet> getColourSets(int steps) {
		LinkedHashMap<String, HeatColourSet> sets = new LinkedHashMap<String, HeatColourSet>();
		for (int r = 0; r < RAMPS.length; r++) {
			String name = (String) RAMPS[r][0];
			Color[] stops = new Color[RAMPS[r].length - 1];
			for (int i = 0; i < stops.length; i++)
				stops[i] = (Color) RAMPS[r][i + 1];
			ArrayList<String> colours = new ArrayList<String>();
			for (Color c : getColours(stops, steps))
				colours.add(String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue()));
			sets.put(name, new HeatColourSet(name, colours, r + 1));
		}
		return sets;
	}

	/**
	 * The colours of the named ramp in the given number of steps, or null for an unknown name.
	 */
	public static Color[] getColours(String name, int steps) {
		for (int r = 0; r < RAMPS.length; r++) {
			if (RAMPS[r][0].equals(name)) {
				Color[] stops = new Color[RAMPS[r].length - 1];
				for (int i = 0; i < stops.length; i++)
					stops[i] = (Color) RAMPS[r][i + 1];
				return getColours(stops, steps);
			}
		}
		return null;
	}

	/**
	 * Evenly spaced colours along the straight lines between the stops.
	 */
	static Color[] getColours(Color[] stops, int steps) {
		Color[] colours = new Color[Math.max(steps, 0)];
		for (int i = 0; i < colours.length; i++) {
			double position = steps == 1 ? 0 : (double) i / (steps - 1) * (stops.length - 1);
			int segment = Math.min((int) Math.floor(position), stops.length - 2);
			double share = position - segment;
			Color a = stops[segment], b = stops[segment + 1];
			colours[i] = new Color((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * share),
					(int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * share),
					(int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * share));
		}
		return colours;
	}
}
