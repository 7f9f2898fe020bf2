package kiv.smt

import java.io.{BufferedReader, IOException, InputStream, InputStreamReader}
import zentelio.util.Stoperror

import scala.jdk.CollectionConverters._

object ProcessLauncher
{
  /**
    * Runs the specified command, writes the specified input to the process, and
    * reads the output of the process until the timeout occurs or the program dies.
    * @param cmdline The command to execute, as a list of strings: the program followed by its arguments.
    * @param input Text which will be passed to the standard input of the created process, e.g. SMT-LIB
    * @param timeout Timeout after which the process will be killed and any output produced until then is returned
    */
  def apply(cmdline: List[String], input: String, timeout: Int): ProcessResult = {
    val mutex = Boolean
    var outputList: List[String] = Nil
    var errorList: List[String] = Nil
    // The callbacks run on the reader threads, so appends are synchronized.
    val res = apply(cmdline, input, s => mutex.synchronized { outputList = outputList :+ s}, s => mutex.synchronized { errorList = errorList :+ s }, timeout)
    val (resultOutput, resultError) = mutex.synchronized{ (outputList, errorList) }
    ProcessResult(resultOutput, resultError, res)
  }

  def apply(cmdline: List[String], input: String, outputf: (String) => Unit, errorf: (String) => Unit, timeout: Int): Option[Int] = {
    try {
      val processBuilder = new ProcessBuilder(cmdline.asJava)
      val process = processBuilder.start()

      // start threads to read the output messages of the process
      val outputReaderThread = new InputReaderThread(process.getInputStream, outputf)
      val errorReaderThread = new InputReaderThread(process.getErrorStream, errorf)
      outputReaderThread.start()
      errorReaderThread.start()

      // write input
      val processInput = process.getOutputStream
      // Closing stdin gives the process end-of-file, so a tool that reads until EOF can start
      // working.
      processInput.write(input.getBytes("UTF-8"))
      processInput.close()

      try {
        // Only stdout is timed. The value is in milliseconds, and 0 means wait without limit.
        outputReaderThread.join(timeout)
        if (!outputReaderThread.isAlive) {
          // stdout has ended, so wait for stderr and the exit code without a timeout.
          errorReaderThread.join()
          val exitValue = process.waitFor()
          Some(exitValue)
        } else {
          process.destroy()
          // None marks a timeout. Lines read so far stay in the collected output.
          None
        }
      } catch {
        case ie: InterruptedException => {
          process.destroy()
          throw Stoperror
        }
      }
    }
  }

  private class InputReaderThread(stream: InputStream, fun: String => Unit) extends Thread {
    override def run(): Unit = {
      try {
        val bufferedStream = new BufferedReader(new InputStreamReader(stream, "UTF-8"))
        var line: String = ""
        while (line != null) {
          line = bufferedStream.readLine()
          if (line != null)
            fun(line)
        }
      } catch {
        // A stream closed by destroy ends reading here without reporting an error.
        case ioe: IOException =>
      }
    }
  }
}
