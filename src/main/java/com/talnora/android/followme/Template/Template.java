package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A block template. Blocks are marked <!-- BEGIN: name --> ... <!-- END: name --> and nest; a block
 * is named by its path from the top, e.g. "main.content.section". Placeholders are {NAME}.
 *
 * assign() sets a placeholder for every later parse (values stay until reassigned). parse(path)
 * renders that block with the current values and the output its sub-blocks gathered since its last
 * parse, appends the result where the block sits in its parent, and empties the sub-blocks. After
 * parse("main"), out() returns the page. Placeholders never assigned render as empty text; parsing
 * a block the template does not have does nothing.
 */
public class Template {
	/**
	 * Block names may hold word characters and hyphens only; a marker with any other name is not
	 * matched and stays literal text.
	 */
	private static final Pattern MARKER = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w\\-]+)\\s*-->");
	/**
	 * Only names of capitals, digits and underscores starting with a capital are placeholders;
	 * "{name}" or "{1}" stay as written.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\{([A-Z][A-Z0-9_]*)\\}");

	private static class Block {
		final String path;
		final List<Object> parts = new ArrayList<Object>();
		final List<Block> children = new ArrayList<Block>();
		StringBuilder parsed = new StringBuilder();

		Block(String path) {
			this.path = path;
		}
	}

	private final Map<String, String> variables = new HashMap<String, String>();
	private final Map<String, Block> blocks = new HashMap<String, Block>();
	private final List<Block> topBlocks = new ArrayList<Block>();

	public Template(String text) {
		// Null text gives a template with no blocks, so every parse does nothing and out() is
		// empty.
		if (text == null) {
			text = "";
		}
		Matcher m = MARKER.matcher(text);
		List<Block> stack = new ArrayList<Block>();
		int pos = 0;
		while (m.find()) {
			String literal = text.substring(pos, m.start());
			// Text outside every block is dropped, so only block content can reach out().
			if (!stack.isEmpty() && literal.length() > 0) {
				stack.get(stack.size() - 1).parts.add(literal);
			}
			pos = m.end();
			String name = m.group(2);
			if ("BEGIN".equals(m.group(1))) {
				Block parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
				// Paths join names with dots, e.g. main, then main.field, then main.field.option.
				Block block = new Block(parent == null ? name : parent.path + "." + name);
				if (parent == null) {
					topBlocks.add(block);
				} else {
					parent.parts.add(block);
					parent.children.add(block);
				}
				// Two blocks with the same path both stay in their parents, but only the later one
				// can be reached by parse.
				blocks.put(block.path, block);
				stack.add(block);
			} else if (!stack.isEmpty()) {
				stack.remove(stack.size() - 1);
			}
		}
	}

	public void assign(String name, String value) {
		variables.put(name, value == null ? "" : value);
	}

	public void parse(String path) {
		Block block = blocks.get(path);
		if (block == null) {
			return;
		}
		// Output is appended to the block's own earlier output, so each parse of a block adds one
		// more copy.
		StringBuilder sb = block.parsed;
		for (Object part : block.parts) {
			if (part instanceof Block) {
				sb.append(((Block) part).parsed);
			} else {
				sb.append(substitute((String) part));
			}
		}
		// Sub-blocks are emptied only after their output has been copied in, so the next parse of
		// this block starts them fresh.
		for (Block child : block.children) {
			child.parsed = new StringBuilder();
		}
	}

	/** The parsed top-level blocks, in template order. */
	public String out() {
		StringBuilder sb = new StringBuilder();
		for (Block block : topBlocks) {
			sb.append(block.parsed);
		}
		return sb.toString();
	}

	private String substitute(String text) {
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = variables.get(m.group(1));
			// quoteReplacement keeps "$" and "\" in values literal; appendReplacement would
			// otherwise read them as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
