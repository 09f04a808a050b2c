/*
 * Names output files from templates, opens streams and readers from command-line style arguments,
 * and finds files whose names match a pattern. generateResultFile splits the input name with
 * fileStripper into prefix, base name and extension. It then formats the template, picks a free
 * file name and passes the chosen file to the Dispatcher's fireEvent. The stream helpers treat "-"
 * as standard input or standard output. The static findFiles goes through a private instance
 * because PatternFilter is an inner class that needs an enclosing object.
 */
package edu.cmu.smartwrap.util;

import edu.cmu.smartwrap.events.Dispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemUtil
{
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());


	public static enum TEMPLATE_PARAM
	{
		SOURCE_BASENAME,
		SOURCE_BASENAME_EXT,		
		SOURCE_PREFIXED_BASENAME,
		SOURCE_BASENAME_RAW,
		SOURCE_PREFIX,
		SOURCE_DIRECTORY,
		SOURCE_FILEEXTENSION,
		TARGET_DIRECTORY,
		OPERATION
	}
	
	/**
	 * Group 3 is an optional "[prefix]" followed by "_", group 4 is the base name taken lazily,
	 * and group 6 is the text after the last dot. For "[ab]_report.tar.gz" this gives prefix ab,
	 * base report.tar and extension gz. A name with no dot leaves group 6 null.
	 */
	public static Pattern fileStripper = Pattern.compile("^((\\[(.+?)\\])_)?(.*?)(\\.([^\\.]+))?$");	
	/**
	 * Builds an output file in outDir (or the source file's directory) from a name template.
	 * 
	 * templates[0] is a MessageFormat pattern whose arguments are indexed by TEMPLATE_PARAM ordinals,
	 * templates[1] optionally overrides the file extension and templates[2] adds an optional "[prefix]_".
	 * If the resulting file already exists, a unique temporary file with the same prefix and extension is created.
	 * @return the output file
	 * @throws Exception
	 */
	public static File generateResultFile(File inFile, File outDir, String ...templates) throws Exception
	{
		if (outDir==null) 
		{
			outDir = inFile.getParentFile();
		}
		
		String params[] = new String[TEMPLATE_PARAM.values().length];
		Matcher m = fileStripper.matcher(inFile.getName());
		if (m.matches())
		{
			String basename = m.group(4);
			String extension = m.group(6);
			String prefix = m.group(3);
			
			// Only the placeholders used in each pattern are filled, and extra arguments are
			// ignored. A null extension or prefix is formatted as the text null. SOURCE_PREFIX,
			// TARGET_DIRECTORY and OPERATION are not assigned anywhere in this method and stay
			// null.
			params[TEMPLATE_PARAM.SOURCE_BASENAME.ordinal()] = MessageFormat.format("{0}", basename, extension, prefix);
			params[TEMPLATE_PARAM.SOURCE_BASENAME_EXT.ordinal()] = MessageFormat.format("{0}.{1}", basename, extension, prefix);
			params[TEMPLATE_PARAM.SOURCE_PREFIXED_BASENAME.ordinal()] = MessageFormat.format("[{2}]_{0}", basename, extension, prefix);
			params[TEMPLATE_PARAM.SOURCE_BASENAME_RAW.ordinal()] = inFile.getName();
			params[TEMPLATE_PARAM.SOURCE_FILEEXTENSION.ordinal()] = extension;
			
		}		
		
		params[TEMPLATE_PARAM.SOURCE_DIRECTORY.ordinal()] = inFile.getParent().toString();
				
		String template = templates[0];
		// The output extension defaults to the source extension, and a null templates[1] keeps
		// that default. With neither, the output name has no extension.
		String suffix = params[TEMPLATE_PARAM.SOURCE_FILEEXTENSION.ordinal()];
		if (templates.length>1)
		{
			if (templates[1]!=null)
			{
				suffix = templates[1];
			}
		}
		String dotSuffix = (suffix==null) ? "" : "."+suffix;

		String prefix = null;

		if (templates.length>2)
		{
			prefix = templates[2];
		}
		if (prefix==null) prefix = "";
		else prefix = String.format("[%s]_", prefix);

		// Template arguments follow TEMPLATE_PARAM ordinals. For example, template "{0}_out" with
		// input "[ab]_report.csv", templates[1] "json" and templates[2] "v2" gives
		// "[v2]_report_out.json".
		String outFilename = MessageFormat.format(template, (Object[]) params);		
		
		File outFile = new File(outDir, String.format("%s%s%s", prefix, outFilename, dotSuffix));

        // A free name is returned without creating the file.
        if (!outFile.exists())
        {            
		    Dispatcher.getInstance().fireEvent(File.class, outFile, FileSystemUtil.class, FileSystemUtil.class);
            return outFile;
        }


		LogUtil.log(LOGGER, LogUtil.TRACE, "OURFILENAME: {0}", outFilename);
		// createTempFile creates a new empty file that puts a generated number between
		// "prefix+name-" and the suffix. It throws IllegalArgumentException if that leading part
		// is shorter than three characters.
		outFile = File.createTempFile(String.format("%s%s-", prefix, outFilename), dotSuffix, outDir);

	    Dispatcher.getInstance().fireEvent(File.class, outFile, FileSystemUtil.class, FileSystemUtil.class);		

		return outFile;
	}

	public static InputStream getInputStream(String s) throws IOException
	{
		// The argument is resolved in order. "-" means System.in, and an existing path is opened
		// as a file. Anything else is used as the content itself, encoded in the platform default
		// charset.
		if (s.equals("-"))
		{
			return System.in;
		}
		File f = new File(s);
		if (f.exists())
		{
			return new FileInputStream(f);
		}
		return new ByteArrayInputStream(s.getBytes());
	}

	public static Reader getReader(String s) throws IOException
	{
		if (s.equals("-"))
		{
			return new InputStreamReader(System.in);
		}
		File f = new File(s);
		if (f.exists())
		{
			return new FileReader(f);
		}
		return new StringReader(s);
	}
	
	/**
	 * "-" wraps System.out. Any other argument creates the file, or truncates it if it exists.
	 */
	public static Writer getWriter(String s) throws IOException
	{
		if (s.equals("-"))
		{
			return new OutputStreamWriter(System.out);
		}
		return new FileWriter(new File(s));
	}

	public static OutputStream getOutputStream(String s) throws IOException
	{
		if (s.equals("-"))
		{
			return System.out;
		}
		return new FileOutputStream(new File(s));
	}
	
	/**
	 * PatternFilter is a non-static inner class, so the static findFiles needs this instance to
	 * create one.
	 */
	private static FileSystemUtil instance = new FileSystemUtil();
	
	public class PatternFilter implements FileFilter 
	{
		Pattern pattern = null;
		
		public PatternFilter(Pattern pattern)
		{
			this.pattern = pattern;
		}
		
      @Override
      public boolean accept(File f)
      {
    	  // Directories are rejected, so only plain files are returned. The name must match the
    	  // whole pattern, not just part of it.
    	  if (f.isDirectory())  return false;
    	  String name = f.getName();
          return pattern.matcher(name).matches();
      }
  }
	
	
	public List<File> _findFiles(File rootDir, PatternFilter filter, boolean recurse)
	{			
		// This directory's matches come first, then each subdirectory's results depth-first, in
		// whatever order listFiles returns them.
		File[] localFiles = rootDir.listFiles(filter);
		List<File> localFileList = Arrays.asList(localFiles);
		ArrayList<File> found = new ArrayList<File>();
		found.addAll(localFileList);

		if (!recurse) return found;
		
		for (File subdir:rootDir.listFiles())
		{
			if (!subdir.isDirectory()) continue;
			List<File> subdirList = _findFiles(subdir, filter, recurse);
			found.addAll(subdirList);
		}
		
		return found;
	}	
	
	public List<File> _findFiles(File rootDir, Pattern pattern, boolean recurse)
	{
		PatternFilter filter = new PatternFilter(pattern);
		return _findFiles(rootDir, filter, recurse);
	}
	
	public static List<File> findFiles(File rootDir, Pattern pattern, boolean recurse)
	{		
		return instance._findFiles(rootDir, pattern, recurse);
	}
}
