package oracle.tools.jrecreate;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;

public class FilesFinder {
  private final File root;

  public FilesFinder(File root) {
    this.root = root;
  }

  /**
   * Finds the files and folders at any depth under root, root itself left out, whose name matches
   * the glob pattern, e.g. "*.jar". A folder comes after its contents.
   */
  public List<File> find(String pattern) {
    PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    List<File> found = new ArrayList<File>();
    find(root, matcher, found);
    return found;
  }

  private void find(File dir, PathMatcher matcher, List<File> found) {
    File[] files = dir.listFiles();
    // Not a folder, or unreadable.
    if (files == null) return;
    for (File file : files) {
      find(file, matcher, found);
      if (matcher.matches(file.toPath().getFileName())) {
        found.add(file);
      }
    }
  }
}
