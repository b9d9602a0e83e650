/*
 * Command-line entry point that creates a KIV project: from a project name and a parent directory
 * it writes a default devgraph and a skeleton config file into parent/name, reporting failures by
 * exit codes 1 to 3 and success by 0.
 */
package languageserver.util

import java.io.File

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.file
import kiv.project.Devgraph
import kiv.spec.InstallSkels

object CreateProjectRequest {

  def main(args: Array[String]) {
    if (args.length != 2) System.exit(1)
    val projectName = args(0)
    val projectDirectory = new File(args(1), projectName)
    if (!projectDirectory.isDirectory) {
      val success = projectDirectory.mkdirs()
      if (!success) System.exit(2)
    }
    // Exit code 3 when the folder already holds any entry, so nothing is written then.
    if (projectDirectory.list().nonEmpty) System.exit(3)
    val devgraph = Devgraph.default_devgraph(projectName).setProjectpath(projectDirectory.getPath)
    devgraph.save_devgraph_dir_til_ok(new Directory(projectDirectory.getPath))
    val configProjectFile = new File(projectDirectory, GlobalFileDirNames.config_file_name)
    file.overwrite_til_ok(InstallSkels.config_project_skel, configProjectFile.getPath)
    System.exit(0)
  }
}
