package com.daltetra.dip.utils;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.Globbing;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import org.apache.commons.lang.StringUtils;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class PathUtils {

	/*
	 * Conveniency function that returns a leading-no-trailing dir (ie. /a/b/c)
	 * from a relative dir (ex a/b/c, a/b, /a/b/c, a/b/c/) 
	 * If dir is root, then it returns "/"
	 * 
	 * If it is null or "", returns "/"
	 */
	public static String makeLeadingNoTrailing(String prefix) {
		if(prefix==null) {
			prefix = "";
		}
		//remove the trailing slashes
		while(prefix.endsWith("/")) {
			prefix = prefix.substring(0,prefix.length()-1);
		}
		// add a leading slash if there is none
		if(!prefix.startsWith("/")) {
			prefix = "/" + prefix;
		}
		assert isLNT(prefix);
		return prefix;
	}

	/*
	 * Conveniency function that returns a not-leading-no-trailing dir (ie. a/b/c)
	 * from a relative dir (ex a/b/c, a/b, /a/b/c, /a/b/c/) 
	 * If dir is root, then it returns ""
	 * 
	 * If it is null, returns ""
	 */
	public static String makeNotLeadingNoTrailing(String prefix) {
		if(prefix==null) {
			prefix = "";
		}
		//remove the trailing slashes
		while(prefix.endsWith("/")) {
			prefix = prefix.substring(0,prefix.length()-1);
		}
		// remove the leading slash if there is one
		if(prefix.startsWith("/")) {
			prefix = prefix.substring(1);
		}
		assert isNLNT(prefix);
		return prefix;
	}


	public static boolean isLNT(String path) {
		// "/" is the only LNT form that may end with a slash; "" is not LNT, but it is NLNT.
		return "/".equals(path) || (path.startsWith("/") && !path.endsWith("/"));		
	}

	public static boolean isNLNT(String path) {
		return !path.startsWith("/") && !path.endsWith("/");		
	}

	public static String concatLNT(String ...chunks) {
		String concat = "";
		for(String chunk : chunks) {
			concat += makeLeadingNoTrailing(chunk);
		}
		// replace two slashes by 1 slash
		while(concat.contains("//")) {
			concat = StringUtils.replace(concat, "//", "/");
		}
		// finally ensure the result is LNT
		concat = makeLeadingNoTrailing(concat);

		return concat;
	}

	public static String stripLeadingSlash(String prefix) {
		if(prefix.startsWith("/")) {
			return prefix.substring(1);
		} else {
			return prefix;
		}
	}

	public static String stripTrailingSlash(String prefix) {
		if(prefix.endsWith("/")) {
			return prefix.substring(0,prefix.length()-1);
		} else {
			return prefix;
		}
	}

	public static void ensurePathStaysWithinRoot(String path) throws DKUSecurityException {
		if (path != null) {
			// canonical keeps unresolved ".." at the head, and the leading slash is dropped here,
			// so both "a/../../b" and "/../b" start with "..". A first segment such as "..x" is
			// rejected too. A null path passes unchecked.
			String canonicalPath = PathUtils.makeNotLeadingNoTrailing(canonical(path));
			if (canonicalPath.startsWith("..")) {
				throw new DKUSecurityException("Forbidden .. segment in '" + path + "'");
			}
		}
	}

	// returns a copy of `path` where all meaningless path elements such as ".",
	// consecutive slashes or ".." are removed.
	public static String canonical(String path) {
		// Limit 0 drops trailing empty segments. The leading "" of an absolute path is dropped by
		// the "" case.
		String[] segments = path.split("/", 0);
		// res holds the non-. or .. elements of the segment
		// it's a deque to be able to access last element and add elements efficiently
		final ArrayDeque<String> res = new ArrayDeque<>(segments.length);
		for(String segment: segments) {
			switch(segment) {
			case "":
				// toss empty elements caused by repeated `/`s
				break;
			case ".":
				// toss node-local references
				break;
			case "..":
				// collapse a regular node with `..`
				// keeps any number of consecutive `..` at the head of path
				// for later check in ensurePathStaysWithinRoot
				if (res.isEmpty() || res.peek().equals("..")) {
					res.push(segment);
				} else {
					res.pop();
				}
				break;
			default:
				res.push(segment);
				break;
			}
		}

		// reassemble the path
		Iterator<String> parts = res.descendingIterator();
		StringBuilder sb = new StringBuilder();
		// A leading slash is restored but a trailing one never is: "/" gives "/", and "a/.." gives
		// "".
		if (path.startsWith("/")) {
			sb.append('/');
		}
		while(parts.hasNext()) {
			sb.append(parts.next());
			if(parts.hasNext()) {
				sb.append('/');
			}
		}
		return sb.toString();
	}

	/**
	 * For each of leading and trailing, null leaves that end as is, true adds a slash and false
	 * strips all slashes. A lone "/" is kept when the other end asks for a slash. A null or empty
	 * input, or an empty result, returns `empty`, e.g. ("/", false, null, ..) gives `empty`.
	 */
	public static String slashes(@Nullable String prefix, @Nullable Boolean leading, @Nullable Boolean trailing, boolean collapse, @Nullable String empty) {
		String r = prefix;
		if (r == null || r.isEmpty()) {
			return empty;
		}
		if (leading != null) {
			if (!leading) {
				boolean keepFirst = trailing != null && trailing;
				while (r.startsWith("/") && !(keepFirst && r.length() <= 1)) {
					r = r.substring(1);
				}
			} else if (!r.startsWith("/")) {
				r = "/" + r;
			}
		}

		if (trailing != null) {
			if (!trailing) {
				boolean keepFirst = leading != null && leading;
				while (r.endsWith("/") && !(keepFirst && r.length() <= 1)) {
					r = r.substring(0, r.length() -1);
				}
			} else if (!r.endsWith("/")) {
				r += "/";
			}
		}

		if (collapse) {
			r = r.replaceAll("//+", "/");
		}

		return r.isEmpty() ? empty : r;
	}

	/**
	 * "a/b/" gives "a", and "a" gives "". A blank path or one made only of slashes throws.
	 */
	public static String getParent(String path) {
		if(StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("Cannot get the parent path of the empty path");
		}
		String truncatedPath = path;
		while(truncatedPath.length() > 0 && truncatedPath.charAt(truncatedPath.length()-1) == (int)'/') {
			truncatedPath = truncatedPath.substring(0, truncatedPath.length()-1);
		}
		if(StringUtils.isBlank(truncatedPath)) {
			throw new IllegalArgumentException("Cannot get the parent path of the root path");
		}
		int lastSlash = truncatedPath.lastIndexOf('/');
		if(lastSlash < 0) {
			return "";  // if no slash, means that is a root dir
		} else {
			return truncatedPath.substring(0, lastSlash);
		}
	}	

	/**
	 * A trailing slash makes the whole path the directory, with basename "". "/a/b" gives ("/a",
	 * "b"), "a/b/" gives ("a/b", ""), and "//" gives ("/", ""). Repeated leading slashes collapse
	 * to one.
	 */
	public static Pair<String, String> splitBasename(String path) {
		if(StringUtils.isBlank(path)) {
			return new Pair<>("", "");
		}

		boolean leading = false;
		String truncatedPath = path;
		while(truncatedPath.length() > 0 && truncatedPath.charAt(0) == (int)'/') {
			truncatedPath = truncatedPath.substring(1);
			leading = true;
		}

		boolean trailing = false;
		while(truncatedPath.length() > 0 && truncatedPath.charAt(truncatedPath.length()-1) == (int)'/') {
			truncatedPath = truncatedPath.substring(0, truncatedPath.length()-1);
			trailing = true;
		}

		if (truncatedPath.isEmpty()) {
			// root path, or sequence of slashes
			return new Pair<>(leading ? "/" : "", "");
		} else if (trailing) {
			// ends with slash(es)
			return new Pair<>((leading ? "/" : "") + truncatedPath, "");
		}

		int lastSlash = truncatedPath.lastIndexOf('/');
		if (lastSlash < 0) {
			// non abs path with no '/'
			return new Pair<>(leading ? "/" : "", truncatedPath);
		}
		// path with at least one '/'
		return new Pair<>((leading ? "/" : "") + truncatedPath.substring(0, lastSlash), truncatedPath.substring(lastSlash+1));
	}

	/**
	 * Split a path with globbing into a non-globbing part and a globbing part.
	 * If no globbing, then all the path is allocated to the non-globbing part.
	 * ie. /abc/de/* -> ["/abc/de", "*"]
	 * ie. abc/de/*  -> ["abc/de", "*"]
	 * ie. * -> ["", "*"]
	 * ie. abc/de    -> ["abc/de", null]
	 * ie. /         -> ["/",       null]
	 */
	public static Pair<String, String> splitGlobbing(String path) {
		if(StringUtils.isBlank(path)) {
			return new Pair<>("", null);
		}

		boolean leading = false;
		String truncatedPath = path;
		while(truncatedPath.length() > 0 && truncatedPath.charAt(0) == (int)'/') {
			truncatedPath = truncatedPath.substring(1);
			leading = true;
		}

		boolean trailing = false;
		while(truncatedPath.length() > 0 && truncatedPath.charAt(truncatedPath.length()-1) == (int)'/') {
			truncatedPath = truncatedPath.substring(0, truncatedPath.length()-1);
			trailing = true;
		}

		// "." and ".." are resolved before matching globs.
		String[] elts = canonical(truncatedPath).split("/+");
		if (elts.length == 0) {
			return new Pair<>(leading ? "/" : "", "");
		}

		int firstGlobIndex = -1;
		for(int i=0; i < elts.length; i++) {
			if(Globbing.hasGlobbing(elts[i])) {
				firstGlobIndex = i;
				break;
			}
		}

		if(firstGlobIndex < 0) {
			return new Pair<>((leading ? "/" : "") + Joiner.on("/").join(elts) + (trailing ? "/" : ""), null);
		}

		List<String> notGlobbed = Lists.newArrayList();
		List<String> globbed = Lists.newArrayList();
		for(int i=0; i < firstGlobIndex; i++) {
			notGlobbed.add(elts[i]);
		}
		for(int i=firstGlobIndex; i < elts.length; i++) {
			globbed.add(elts[i]);
		}
		return new Pair<>((leading ? "/" : "") + Joiner.on("/").join(notGlobbed), Joiner.on("/").join(globbed) + (trailing ? "/" : ""));
	}

	public static String computeDirectoryToMoveNewPath(String oldPath, String targetDir) {
		// we just need the basename
		String basename = PathUtils.splitBasename(oldPath).second;
		return PathUtils.concatLNT(targetDir, basename);
	}

	public static String getLastPathSegment(String path) {
		path = stripTrailingSlash(path);
		String[] segments = path.split("/");
		return segments[segments.length-1];
	}

	public static String getSmartExtension(String fileName) {
		// Attempt to detect correct extension when it ends with .<ALPHANUM>.gz. Ex: foo.tar.gz -> tar.gz
		Pattern extensionPattern = Pattern.compile("\\.(\\w{1,8}(?:\\.gz)?)$");

		Matcher matcher = extensionPattern.matcher(fileName); 

		if(!matcher.find()) {
			// Couldn't find any extension, throw error
			throw new IllegalArgumentException("File '" + fileName + "' does not have extension or extension is too long (must be less or equal to 8 characters)");
		}

		return matcher.group(1);
	}

	public static class FilenameInfo {
		public String name;
		public String extension;

		public FilenameInfo(String filename) {
			if (filename == null) {
				throw new IllegalArgumentException("Cannot build FileNameInfo from null filename");
			}
			this.extension = getSmartExtension(filename);
			// Drops the extension and its dot: "foo.tar.gz" gives "foo".
			this.name = filename.substring(0, filename.length() - (this.extension.length() + 1));
		}
	}

	public static String slugify(String name) {
		// NFD splits accented letters into base letter plus combining marks, which are then
		// removed: "Crème!" gives "creme-".
		name = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		name = name.replaceAll("\\W+", "-");
		return name.toLowerCase();
	}

}
