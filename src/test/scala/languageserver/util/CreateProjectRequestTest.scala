/*
 * Checks CreateProjectRequest's exit codes by running its main as a child process: 1 for a missing
 * directory argument, 0 for creating the devgraph and config files, 3 for repeating the same name,
 * and 2 when the name is an existing plain file.
 */
package languageserver.util

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class CreateProjectRequestTest {

  private def run(args: String*): Int =
    new ProcessBuilder(("java" :: "-cp" :: System.getProperty("java.class.path") :: "languageserver.util.CreateProjectRequest" :: args.toList): _*)
      .inheritIO().start().waitFor()

  @Test def createsProjectAndRefusesWrongArgumentsAndNonEmptyDirectory(): Unit = {
    val dir = Files.createTempDirectory("projects").toFile
    assertEquals(1, run("demo"))
    assertEquals(0, run("demo", dir.getPath))
    assertTrue(new File(dir, "demo/devgraph").isFile)
    assertTrue(new File(dir, "demo/config").isFile)
    assertEquals(3, run("demo", dir.getPath))
    assertTrue(new File(dir, "plain").createNewFile())
    assertEquals(2, run("plain", dir.getPath))
  }

}
