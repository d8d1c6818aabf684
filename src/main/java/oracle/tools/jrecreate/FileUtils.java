package oracle.tools.jrecreate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Scanner;

public class FileUtils {

	/**
	 * delete a file. if it is a Directory, then recursively delete all files
	 * 
	 * @param file
	 * @throws Exception
	 */
	public static void rm(File file) throws Exception {
		// now really does the deletion of file
		if (!file.exists()) {
			return;
		}

		// A missing path is a no-op. File.exists follows links, so a dangling link counts as
		// missing and is left in place.
		try {
			if (file.isFile()) {
				Files.delete(file.toPath());
			} else {
				// recursively delete directory
				Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>(){

				    @Override
				    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				            throws IOException
				    {
				        Files.delete(file);
				        return FileVisitResult.CONTINUE;
				    }

				    @Override
				    public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
				        // try to delete the file anyway, even if its attributes
				        // could not be read, since delete-only access is
				        // theoretically possible
				        Files.delete(file);
				        return FileVisitResult.CONTINUE;
				    }

				    @Override
				    public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
				        // A directory is deleted only after its contents, because Files.delete
				        // fails on a non-empty directory. A listing error stops the walk and
				        // leaves whatever is not yet deleted.
				        if (e == null) {
				            Files.delete(dir);
				            return FileVisitResult.CONTINUE;
				        } else {
				            // directory iteration failed; propagate exception
				            throw e;
				        }
				    }
				});
			}
		} catch (IOException ex) {
			throw ex;
		}
	}

	public static void jrecreateCopy(File ejdkHome, String target, String files, File dest) throws BuildException {
		// jre_files=lib,bin,lib/applet

		for (String p : files.split(",")) {
			// Entries are split on "," only, with no trimming. A plain entry such as "lib" merges
			// the contents of ejdkHome/target/lib straight into dest. "minimal~lib" copies
			// ejdkHome/target/minimal/lib to dest/lib.
			int pos = p.indexOf("~");
			File src = null;
			if (pos == -1) {
				src = new File(new File(ejdkHome, target), p + "/");
				cp(new File(src, "/"), new File(dest, "/"));
			} else { // eg, p will be "minimal~lib"
				src = new File(new File(ejdkHome, target), p.substring(0, pos) + "/");
				String subPath = p.substring(pos + 1);
				cp(new File(src, subPath), new File(dest, subPath));
			}
		}
	}

	/**
	 * delete all files specified by files from baseDir
	 * 
	 * @param baseDir
	 * @param files
	 * @throws Exception
	 */
	public static void jrecreateDelete(File baseDir, String files) throws Exception {
		for (String file : files.split(",")) {
			int pos = file.indexOf("~");
			String subPath = file;
			if (pos != -1) {
				// Only the part after "~" is used, resolved against baseDir. Entries that do not
				// exist are skipped by rm.
				subPath = file.substring(pos + 1);
			}
			rm(new File(baseDir, subPath));
		}
	}

	private static void cp(File src, File dest) throws BuildException {
		if (src.isDirectory()) {
			// recursively copy directory
			if (!dest.exists()) {
				// The mkdirs result is not checked. A failure shows up later, when a file copy
				// fails.
				dest.mkdirs();
			}
			for (String sub : src.list()) {
				cp(new File(src, sub), new File(dest, sub));
			}
		} else {
			// ok, now we can copy content
			try {
				dest.getParentFile().mkdirs();
				// REPLACE_EXISTING lets a later entry overwrite a file from an earlier one.
				// NOFOLLOW_LINKS copies a link as a link.
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
				// Each copied file is recorded in the shared static list that saveBOM writes out.
				JREBuilder.bomData.add(src + "\n        => " + dest);
			} catch (IOException ex) {
				throw new BuildException(ex);
			}
		}
	}
	
	/**
	   * @param dirOrfile directory or file to count bytes
	   * @return bytes in directory or file recursively
	   */
	  public static long getDirSize(File dirOrfile) {
	    long size = 0;
	    if(dirOrfile.isFile()) {
	      size = dirOrfile.length();
	    } else {
	      File[] subdir = dirOrfile.listFiles();
          // An unreadable directory counts as 0 bytes.
          if(subdir == null) return 0;
          for (File f : subdir) {
	        if(f.isFile()) {        
	          size += f.length();
	          
	        } else {
	          size += getDirSize(f);

	        }
	      }
	    }
	    return size;
	  }
	  
	  /**
	   * @param dirOrfile
	   * @return count in MB
	   */
	  public static long getDirSizeInMB(File dirOrfile) {
	    // Integer division truncates: 1,572,864 bytes gives 1 MB, and anything under 1 MB gives 0.
	    return getDirSize(dirOrfile) / 1024L / 1024L;
	  }
	  
	  /**
	   * @param dirOrfile
	   * @return directory size in KB
	   */
	  public static long getDirSizeInKB(File dirOrfile) {
	    return getDirSize(dirOrfile) / 1024L;
	  }

	  public static void createFile(File file, String content) throws IOException {
	    // FileWriter uses the platform default charset.
	    try(Writer writer = new BufferedWriter(new FileWriter(file))) {
	        writer.write(content);
	    }
	  }
	  
	  public static void createUtf8File(File file, String content) throws IOException {
	      try(OutputStream outputStream = new FileOutputStream(file); Writer writer = new OutputStreamWriter(outputStream, "UTF-8")) {
	          writer.write(content);
	      }
	  }
	  
	  public static void appendFile(File file, String content) throws IOException {
	    // The content is skipped if it already appears anywhere in the file. read rebuilds lines
	    // with "\n", so multi-line content must use "\n" to match.
	    if(read(file).contains(content)) return;
	    try(Writer writer = new BufferedWriter(new FileWriter(file, true))) {
	        writer.write(content);
	    }
	  }
	  
	  static String read(File file) throws IOException {
	    StringBuilder contents = new StringBuilder();
	    Scanner scanner = new Scanner(new FileInputStream(file));
        try {
            while(scanner.hasNextLine()) {
                // Every line, including the last, gets a "\n", so the result ends with one even if
                // the file does not.
                contents.append(scanner.nextLine()).append("\n");
            }
        } finally {
            scanner.close();
        }
	    return contents.toString();
	  }
	  

	
}
