/*
 * Loads a KIV project library and parses specification files into pre-specifications. It resolves
 * each spec against the specifications that the development graph reports for a given name. main
 * sets the projects directory, changes into the library folder and loads the development graph. It
 * then parses the list and list-data files and prints the signature with every comment blanked by
 * getPresigNoComments. elemComp repeats the same loading and parsing and returns the signature of
 * the first file.
 */
package kiv.scalaparse

import kiv.fileio.{Directory, file}
import kiv.project.{Devgraph, DevgraphFct}
import kiv.util.GlobalOptions
import kiv.parser.{Parse, PreComplexSpec, PreGenDataspec, PreSignature}
import zentelio.printer.{StringAndLocation, ZeroLocation}

object testElemSpec {
  def main(args: Array[String]): Unit = {

    val kivhome = """C:\Users\user\Documents\KIV\projects"""
    GlobalOptions.set_kiv_projects_directory(kivhome)

    file.cd ("?/lib-main-basicscala/basicscala");
    val file_name = "?/lib-main-basicscala/basicscala/specs/elem/specification.utf8"
    val file_name2 = "?/lib-main-basicscala/basicscala/specs/list-data/specification.utf8"
    val file_name3 = "?/lib-main-basicscala/basicscala/specs/list-data/specification.utf8"
    val file_name4 = "?/lib-main-basicscala/basicscala/specs/pair/specification.utf8"

    val specname = "list"
    val specname2 = "list-data"
    val specname3 = "nat-basic"

    // Loading happens only after the projects directory is set and file.cd has run above.
    val dvg = DevgraphFct.load_devgraph_dir_til_ok(Directory(""),true)
    val subspecs = dvg.getokdevspecs(specname)
    val subspecs2 = dvg.getokdevspecs(specname2)

    val str = file.read_file_into_string(file_name)
    val str2 = file.read_file_into_string(file_name2)
    val str3 = file.read_file_into_string(file_name3)

    // Only the first element of parse_prespec's result is used. The casts expect a PreComplexSpec
    // for the list file and a PreGenDataspec for the list-data file, and a ClassCastException is
    // thrown otherwise.
    val preSpec = Parse.parse_prespec(str,subspecs)._1.asInstanceOf[PreComplexSpec]
    val preSpec2 = Parse.parse_prespec(str2,subspecs2)._1.asInstanceOf[PreGenDataspec]

    val zz2 = preSpec.preGenDataSpec.predatasortdeflist
    val zz4 = preSpec2.predatasortdeflist
    val presig = preSpec.presignature

    val vardeflist = presig.vardeflist
    val tycodeflistlist = presig.tycodeflist
    val commentList = presig.sortcommentlist

    val presigNoComments = getPresigNoComments(dvg,specname,file_name)
    println(presigNoComments)
    val zz = 1
  }

  def elemComp(): PreSignature = {

    val kivhome = """C:\Users\user\Documents\KIV\projects"""
    GlobalOptions.set_kiv_projects_directory(kivhome)

    file.cd ("?/lib-main-basicscala/basicscala");
    val file_name = "?/lib-main-basicscala/basicscala/specs/elem/specification.utf8"
    val file_name2 = "?/lib-main-basicscala/basicscala/specs/list-data/specification.utf8"
    val file_name3 = "?/lib-main-basicscala/basicscala/specs/list-data/specification.utf8"
    val file_name4 = "?/lib-main-basicscala/basicscala/specs/pair/specification.utf8"

    val specname = "list"
    val specname2 = "list-data"
    val specname3 = "nat-basic"

    val dvg = DevgraphFct.load_devgraph_dir_til_ok(Directory(""),true)
    val subspecs = dvg.getokdevspecs(specname)
    val subspecs2 = dvg.getokdevspecs(specname2)

    val str = file.read_file_into_string(file_name)
    val str2 = file.read_file_into_string(file_name2)
    val str3 = file.read_file_into_string(file_name3)

    // The same casts apply here as in main, and only presig is returned.
    val preSpec = Parse.parse_prespec(str,subspecs)._1.asInstanceOf[PreComplexSpec]
    val preSpec2 = Parse.parse_prespec(str2,subspecs2)._1.asInstanceOf[PreGenDataspec]

    val zz2 = preSpec.preGenDataSpec.predatasortdeflist
    val zz4 = preSpec2.predatasortdeflist
    val presig = preSpec.presignature
    presig
  }

  /**
   * The named spec's file is parsed against the specs getokdevspecs returns for it. The signature
   * is then rebuilt with each comment set to an empty string at ZeroLocation and each sort comment
   * set to "". The case class copy keeps every other field, and keywordTokens is passed through as
   * it is.
   */
  def getPresigNoComments(dvg : Devgraph, specname : String, file_name : String) : PreSignature = {
    val subspecs = dvg.getokdevspecs(specname)
    val str = file.read_file_into_string(file_name)
    val preSpec = Parse.parse_prespec(str,subspecs)._1.asInstanceOf[PreComplexSpec]
    val emptyComment = StringAndLocation("",ZeroLocation)
    val presig = preSpec.presignature
    val presigNoComments = PreSignature(presig.tycodeflist.map(m=>m.copy(comment =  emptyComment))
      ,presig.sortcommentlist.map({case (tyCo,_) => (tyCo,"")})
      ,presig.opdeflist.map(m=>m.copy(comment =  emptyComment))
      ,presig.procdeflist.map(m=>m.copy(comment =  emptyComment))
      ,presig.vardeflist.map(m=>m.copy(comment =  emptyComment))
      ,presig.popdeflist.map(m=>m.copy(comment =  emptyComment))
      ,presig.keywordTokens)
    // The original signature and the blanked one are both printed so they can be inspected side by
    // side.
    println(presig)
    println(presigNoComments)

    presigNoComments
  }
}
