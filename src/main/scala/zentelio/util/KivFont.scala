package zentelio.util

import scala.collection.mutable.HashMap

object KivFont {

  val fontTable = Array(
    
    // 0x00
    new KivChar('\u0000', "", '\u0000', ""),
    new KivChar('\u0001', "", '\u0001', ""),
    new KivChar('\u0002', "", '\u0002', ""),
    new KivChar('\u0003', "", '\u0003', ""),
    new KivChar('\u0004', "", '\u0004', ""),
    new KivChar('\u0005', "", '\u0005', ""),
    new KivChar('\u0006', "", '\u0006', ""),
    new KivChar('\u0007', "", '\u0007', ""),
    new KivChar('\u0008', "", '\u0008', ""),
    new KivChar('\u0009', "", '\u0009', ""),
    new KivChar('\u000a', "", '\u000a', ""),
    new KivChar('\u000b', "", '\u000b', ""),
    new KivChar('\u000c', "", '\u000c', ""),
    new KivChar('\u000d', "", '\u000d', ""),
    new KivChar('\u000e', "", '\u000e', ""),
    new KivChar('\u000f', "", '\u000f', ""),

    // 0x10
    new KivChar('\u0010', "", '\u0010', ""),
    new KivChar('\u0011', "", '\u0011', ""),
    new KivChar('\u0012', "", '\u0012', ""),
    new KivChar('\u0013', "", '\u0013', ""),
    new KivChar('\u0014', "", '\u0014', ""),
    new KivChar('\u0015', "", '\u0015', ""),
    new KivChar('\u0016', "", '\u0016', ""),
    new KivChar('\u0017', "", '\u0017', ""),
    new KivChar('\u0018', "", '\u0018', ""),
    new KivChar('\u0019', "", '\u0019', ""),
    new KivChar('\u001a', "", '\u001a', ""),
    new KivChar('\u001b', "", '\u001b', ""),
    new KivChar('\u001c', "", '\u001c', ""),
    new KivChar('\u001d', "", '\u001d', ""),
    new KivChar('\u001e', "", '\u001e', ""),
    new KivChar('\u001f', "", '\u001f', ""),

    // 0x20
    new KivChar('\u0020', "", '\u0020', ""),
    new KivChar('\u0021', "", '\u0021', ""),
    new KivChar('\u0022', "", '\u0022', ""),
    new KivChar('\u0023', "", '\u0023', ""),
    new KivChar('\u0024', "", '\u0024', ""),
    new KivChar('\u0025', "", '\u0025', ""),
    new KivChar('\u0026', "", '\u0026', ""),
    new KivChar('\'', "", '\'', ""),
    new KivChar('\u0028', "", '\u0028', ""),
    new KivChar('\u0029', "", '\u0029', ""),
    new KivChar('\u002a', "", '\u002a', ""),
    new KivChar('\u002b', "", '\u002b', ""),
    new KivChar('\u002c', "", '\u002c', ""),
    new KivChar('\u002d', "", '\u002d', ""),
    new KivChar('\u002e', "", '\u002e', ""),
    new KivChar('\u002f', "", '\u002f', ""),

    // 0x30
    new KivChar('\u0030', "", '\u0030', ""),
    new KivChar('\u0031', "", '\u0031', ""),
    new KivChar('\u0032', "", '\u0032', ""),
    new KivChar('\u0033', "", '\u0033', ""),
    new KivChar('\u0034', "", '\u0034', ""),
    new KivChar('\u0035', "", '\u0035', ""),
    new KivChar('\u0036', "", '\u0036', ""),
    new KivChar('\u0037', "", '\u0037', ""),
    new KivChar('\u0038', "", '\u0038', ""),
    new KivChar('\u0039', "", '\u0039', ""),
    new KivChar('\u003a', "", '\u003a', ""),
    new KivChar('\u003b', "", '\u003b', ""),
    new KivChar('\u003c', "", '\u003c', ""),
    new KivChar('\u003d', "", '\u003d', ""),
    new KivChar('\u003e', "", '\u003e', ""),
    new KivChar('\u003f', "", '\u003f', ""),

    // 0x40
    new KivChar('\u0040', "", '\u0040', ""),
    new KivChar('\u0041', "", '\u0041', ""),
    new KivChar('\u0042', "", '\u0042', ""),
    new KivChar('\u0043', "", '\u0043', ""),
    new KivChar('\u0044', "", '\u0044', ""),
    new KivChar('\u0045', "", '\u0045', ""),
    new KivChar('\u0046', "", '\u0046', ""),
    new KivChar('\u0047', "", '\u0047', ""),
    new KivChar('\u0048', "", '\u0048', ""),
    new KivChar('\u0049', "", '\u0049', ""),
    new KivChar('\u004a', "", '\u004a', ""),
    new KivChar('\u004b', "", '\u004b', ""),
    new KivChar('\u004c', "", '\u004c', ""),
    new KivChar('\u004d', "", '\u004d', ""),
    new KivChar('\u004e', "", '\u004e', ""),
    new KivChar('\u004f', "", '\u004f', ""),

    // 0x50
    new KivChar('\u0050', "", '\u0050', ""),
    new KivChar('\u0051', "", '\u0051', ""),
    new KivChar('\u0052', "", '\u0052', ""),
    new KivChar('\u0053', "", '\u0053', ""),
    new KivChar('\u0054', "", '\u0054', ""),
    new KivChar('\u0055', "", '\u0055', ""),
    new KivChar('\u0056', "", '\u0056', ""),
    new KivChar('\u0057', "", '\u0057', ""),
    new KivChar('\u0058', "", '\u0058', ""),
    new KivChar('\u0059', "", '\u0059', ""),
    new KivChar('\u005a', "", '\u005a', ""),
    new KivChar('\u005b', "", '\u005b', ""),
    new KivChar('\\', "\\", '\\', ""),
    new KivChar('\u005d', "", '\u005d', ""),
    new KivChar('\u005e', "", '\u005e', ""),
    new KivChar('\u005f', "", '\u005f', ""),

    // 0x60
    new KivChar('\u0060', "", '\u0060', ""),
    new KivChar('\u0061', "", '\u0061', ""),
    new KivChar('\u0062', "", '\u0062', ""),
    new KivChar('\u0063', "", '\u0063', ""),
    new KivChar('\u0064', "", '\u0064', ""),
    new KivChar('\u0065', "", '\u0065', ""),
    new KivChar('\u0066', "", '\u0066', ""),
    new KivChar('\u0067', "", '\u0067', ""),
    new KivChar('\u0068', "", '\u0068', ""),
    new KivChar('\u0069', "", '\u0069', ""),
    new KivChar('\u006a', "", '\u006a', ""),
    new KivChar('\u006b', "", '\u006b', ""),
    new KivChar('\u006c', "", '\u006c', ""),
    new KivChar('\u006d', "", '\u006d', ""),
    new KivChar('\u006e', "", '\u006e', ""),
    new KivChar('\u006f', "", '\u006f', ""),

    // 0x70
    new KivChar('\u0070', "", '\u0070', ""),
    new KivChar('\u0071', "", '\u0071', ""),
    new KivChar('\u0072', "", '\u0072', ""),
    new KivChar('\u0073', "", '\u0073', ""),
    new KivChar('\u0074', "", '\u0074', ""),
    new KivChar('\u0075', "", '\u0075', ""),
    new KivChar('\u0076', "", '\u0076', ""),
    new KivChar('\u0077', "", '\u0077', ""),
    new KivChar('\u0078', "", '\u0078', ""),
    new KivChar('\u0079', "", '\u0079', ""),
    new KivChar('\u007a', "", '\u007a', ""),
    new KivChar('\u007b', "", '\u007b', ""),
    new KivChar('\u007c', "", '\u007c', ""),
    new KivChar('\u007d', "", '\u007d', ""),
    new KivChar('\u007e', "", '\u007e', ""),
    new KivChar('\u007f', "", '\u007f', ""),

    // 0x80
    new KivChar('\u0080', "", '\u0080', ""),
    new KivChar('\u0081', "", '\u0081', ""),
    new KivChar('\u0082', "", '\u0082', ""),
    new KivChar('\u0083', "", '\u0083', ""),
    new KivChar('\u0084', "", '\u0084', ""),
    new KivChar('\u0085', "", '\u0085', ""),
    new KivChar('\u0086', "", '\u0086', ""),
    new KivChar('\u0087', "", '\u0087', ""),
    new KivChar('\u0088', "", '\u0088', ""),
    new KivChar('\u0089', "", '\u0089', ""),
    new KivChar('\u008a', "", '\u008a', ""),
    new KivChar('\u008b', "", '\u008b', ""),
    new KivChar('\u008c', "", '\u008c', ""),
    new KivChar('\u008d', "", '\u008d', ""),
    new KivChar('\u008e', "", '\u008e', ""),
    new KivChar('\u008f', "", '\u008f', ""),

    // 0x90
    new KivChar('\u0090', "", '\u0090', ""),
    new KivChar('\u0091', "", '\u0091', ""),
    new KivChar('\u0092', "", '\u0092', ""),
    new KivChar('\u0093', "", '\u0093', ""),
    new KivChar('\u0094', "", '\u0094', ""),
    new KivChar('\u0095', "", '\u0095', ""),
    new KivChar('\u0096', "", '\u0096', ""),
    new KivChar('\u0097', "", '\u0097', ""),
    new KivChar('\u0098', "", '\u0098', ""),
    new KivChar('\u0099', "", '\u0099', ""),
    new KivChar('\u009a', "", '\u009a', ""),
    new KivChar('\u009b', "", '\u009b', ""),
    new KivChar('\u009c', "", '\u009c', ""),
    new KivChar('\u009d', "", '\u009d', ""),
    new KivChar('\u009e', "", '\u009e', ""),
    new KivChar('\u009f', "", '\u009f', ""),

    // 0xa0
    new KivChar('\u00a0', "mapsto", '\u21a6', "M: RIGHTWARDS ARROW FROM BAR", 1, "mapsto"),
    new KivChar('\u00a1', "circle", '\u25cb', "GS: WHITE CIRCLE", 1, "circle", "next", "snx"),
    new KivChar('\u00a2', "box", '\u25a1', "GS: WHITE SQUARE", 1, "box", "always", "forever"),
    new KivChar('\u00a3', "diamond", '\u25c7', "GS: WHITE DIAMOND", 1, "diamond", "eventually"),
    new KivChar('\u00a4', "models", '\u22a7', "M:  MODELS", 1, "models", "|="),
    new KivChar('\u00a5', "follows", '\u22a6', "M:  ASSERTION", 1, "follows", "Fol", "|-"),
    new KivChar('\u00a6', "lsem", '\u27e6', "MM:  MATHEMATICAL LEFT WHITE SQUARE BRACKET", 1, "lsem", "[["),
    new KivChar('\u00a7', "rsem", '\u27e7', "MM:  METHEMATICAL RIGHT WHITE SQUARE BRACKET", 1, "rsem", "]]"),
    new KivChar('\u00a8', "le", '\u2264', "M:  LESS-THAN OR EQUAL TO", 1, "lessorequal", "le", "<="),
    new KivChar('\u00a9', "ge", '\u2265', "M:  GREATER-THAN OR EQUAL TO", 1, "ge", "greaterorequal", ">="),
    new KivChar('\u00aa', "ssubset", '\u2282', "M:  SUBSET OF", 1, "ssubset"),
    new KivChar('\u00ab', "supset", '\u2283', "M:  SUPERSET OF", 1, "supset", "ite"),
    new KivChar('\u00ac', "leftarrow", '\u2190', "A:  LEFTWARDS ARROW", 1, "leftarrow", "<-"),
    new KivChar('\u00ad', "implies", '\u2192', "A:  RIGHTWARDS ARROW", 1, "implies", "Imp", "->"),
    new KivChar('\u00ae', "uparrow", '\u2191', "A:  UPWARDS ARROW", 1, "uparrow", "^"),
    new KivChar('\u00af', "downarrow", '\u2193', "A:  DOWNWARDS ARROW", 1, "downarrow"),

    // 0xb0
    new KivChar('\u00b0', "equivalent", '\u2194', "A:  LEFT RIGHT ARROW", 1, "equivalent", "Equiv", "<->"),
    new KivChar('\u00b1', "ni", '\u220b', "M:  CONTAINS AS MEMBER", 1, "ni", "owns"),
    new KivChar('\u00b2', "in", '\u2208', "M:  ELEMENT OF", 1, "in"),
    new KivChar('\u00b3', "forall", '\u2200', "M:  FOR ALL", 1, "all", "forall", "All"),
    new KivChar('\u00b4', "exists", '\u2203', "M:  THERE EXISTS", 1, "exists", "Ex"),
    new KivChar('\u00b5', "not", '\u00ac', "LS: NOT SIGN", 1, "not", "negation", "Not"),
    new KivChar('\u00b6', "union", '\u222a', "M:  UNION", 1, "union", "cup"),
    new KivChar('\u00b7', "intersection", '\u2229', "M:  INTERSECTION", 1, "intersection", "cap"),

    new KivChar('\u00b8', "and", '\u2227', "M:  LOGICAL AND", 1, "and", "And"),
    new KivChar('\u00b9', "or", '\u2228', "M:  LOGICAL OR", 1, "or", "Or"),
    new KivChar('\u00ba', "top", '\u22a4', "M:  DOWN TACK", 1, "top"),
    new KivChar('\u00bb', "bottom", '\u22a5', "M:  UP TACK", 1, "bottom"),
    new KivChar('\u00bc', "revsemimp", '\u21d0', "A:  LEFTWAREDS DOUBLE ARROW", 1, "revsemimp", "doubleleftarrow"),
    new KivChar('\u00bd', "semimp", '\u21d2', "A:  RIGHTWARDS DOUBLE ARROW", 1, "semimp", "df"),
    new KivChar('\u00be', "integral", '\u222b', "M:  INTEGRAL", 1, "integral"),
    new KivChar('\u00bf', "infinity", '\u221e', "M:  INFINITY", 1, "infinity"),

    // 0xc0
    new KivChar('\u00c0', "lceil", '\u2308', "MT: LEFT CEILING", 1, "lceil"),
    new KivChar('\u00c1', "rceil", '\u2309', "MT: RIGHT CEILING", 1, "rceil"),
    new KivChar('\u00c2', "subset", '\u2286', "M:  SUBSET OF OR EQUAL TO", 1, "subset"),
    new KivChar('\u00c3', "supseteq", '\u2287', "M:  SUPERSET OF OR EQUAL TO", 1, "supseteq"),
    new KivChar('\u00c4', "Delta", '\u0394', "G:  GREEK CAPITAL LETTER DELTA", 2, "Delta"),
    new KivChar('\u00c5', "congruent", '\u2261', "M:  IDENTICAL TO", 1, "congruent"),

    new KivChar('\u00c6', "Phi", '\u03a6', "G:  GREEK CAPITAL LETTER PHI", 2, "Phi"),
    new KivChar('\u00c7', "Gamma", '\u0393', "G:  GREEK CAPITAL LETTER GAMMA", 2, "Gamma"),
    new KivChar('\u00c8', "lfloor", '\u230a', "MT: LEFT FLOOR", 1, "lfloor"),
    new KivChar('\u00c9', "rfloor", '\u230b', "MT: RIGHT FLOOR", 1, "rfloor"),
    new KivChar('\u00ca', "lsls", '\u226a', "M:  MUCH LESS-THAN", 1, "lsls", "muchless", "<<"),
    new KivChar('\u00cb', "grgr", '\u226b', "M:  MUCH GREATER-THAN", 1, "grgr", "muchgreater", ">>"),
    new KivChar('\u00cc', "Lambda", '\u039b', "G:  GREEK CAPITAL LETTER LAMBDA", 2, "Lambda"),
    new KivChar('\u00cd', "glb", '\u2293', "M:  SQUARE CAP", 1, "glb"),
    new KivChar('\u00ce', "lub", '\u2294', "M:  SQUARE CUP", 1, "lub"),
    new KivChar('\u00cf', "Omega", '\u03a9', "G:  GREEK CAPITAL LETTER OMEGA", 2, "Omega"), 

    // 0xd0
    new KivChar('\u00d0', "Pi", '\u03a0', "G:  GREEK CAPITAL LETTER PI", 2, "Pi"),
    new KivChar('\u00d1', "parallel", '\u2225', "M:  PARALLEL TO", 1, "||", "parallel"),
    new KivChar('\u00d2', "triangle", '\u25b3', "GS: WHITE UP-POINTING TRIANGLE", 1, "triangle"),
    new KivChar('\u00d3', "Sigma", '\u03a3', "G:  GREEK CAPITAL LETTER SIGMA", 2, "Sigma"), 
    new KivChar('\u00d4', "times", '\u00d7', "LS: MULTIPLICATION SIGN", 1, "times", "cross"),
    new KivChar('\u00d5', "strongdiamondopen", '\u2989', "MM: Z NOTATION LEFT BINDING BRACKET", 1, "{", "<|", "strongdiamondopen"),
    new KivChar('\u00d6', "lower", '\u2291', "M:  SQUARE IMAGE OF OR EQUAL TO", 1, "lower", "sqlseq", "prefix"),
    new KivChar('\u00d7', "higher", '\u2292', "M:  SQUARE ORIGINAL OF OR EQUAL TO", 1, "higher", "sqgreq", "postfix"),
    new KivChar('\u00d8', "Xi", '\u039e', "G:  GREEK CAPITAL LETTER XI", 2, "Xi"),
    new KivChar('\u00d9', "Psi", '\u03a8', "G:  GREEK CAPITAL LETTER PSI", 2, "Psi"),
    new KivChar('\u00da', "semequiv", '\u21d4', "A:  LEFT RIGHT DOUBLE ARROW", 1, "semequiv", "gdw"),
    new KivChar('\u00db', "diamondopen", '\u27e8', "MM: MATHEMATICAL LEFT ANGLE BRACKET", 1, "diamondopen", "Do", "<"),
    new KivChar('\u00dc', "neq", '\u2260', "M:  NOT EQUAL TO", 1, "neq", "!="),
    new KivChar('\u00dd', "diamondclose", '\u27e9', "MM:  MATHEMATICAL RIGHT ANGLE BRACKET", 1, "diamondclose", "Dc", ">"),
    new KivChar('\u00de', "sqless", '\u228f', "M:  SQUARE IMAGE OF", 1, "sqless"),
    new KivChar('\u00df', "sqgreater", '\u2290', "M:  SQUARE ORIGINAL OF", 1, "sqgreater"),

    // 0xe0
    new KivChar('\u00e0', "emptyset", '\u2205', "M:  EMPTY SET", 1, "emptyset"),
    new KivChar('\u00e1', "alpha", '\u03b1', "G:  GREEK SMALL LETTER ALPHA", 2, "alpha"),
    new KivChar('\u00e2', "beta", '\u03b2', "G:  GREEK SMALL LETTER BETA", 2, "beta"),
    new KivChar('\u00e3', "chi", '\u03c7', "G:  GREEK SMALL LETTER CHI", 2, "chi"),
    new KivChar('\u00e4', "delta", '\u03b4', "G:  GREEK SMALL LETTER DELTA", 2, "delta"),
    new KivChar('\u00e5', "epsilon", '\u03b5', "G:  GREEK SMALL LETTER EPSILON", 2, "epsilon", "varepsilon"),
    new KivChar('\u00e6', "phi", '\u03c6', "G:  GREEK SMALL LETTER PHI", 2, "phi"),
    new KivChar('\u00e7', "gamma", '\u03b3', "G:  GREEK SMALL LETTER GAMMA", 2, "gamma"),
    new KivChar('\u00e8', "eta", '\u03b7', "G:  GREEK SMALL LETTER ETA", 2, "eta"),
    new KivChar('\u00e9', "iota", '\u03b9', "G:  GREEK SMALL LETTER IOTA", 2, "iota"),
    new KivChar('\u00ea', "bullet", '\u25cf', "GS:  BLACK CIRCLE", 2, "bullet", "wnx"),
    new KivChar('\u00eb', "kappa", '\u03ba', "G:  GREEK SMALL LETTER KAPPA", 2, "kappa"),
    new KivChar('\u00ec', "lambda", '\u03bb', "G:  GREEK SMALL LETTER LAMBDA", 2, "lambda"),
    new KivChar('\u00ed', "mu", '\u03bc', "G:  GREEK SMALL LETTER MU", 2, "mu"),
    new KivChar('\u00ee', "nu", '\u03bd', "G:  GREEK SMALL LETTER NU", 2, "nu"),
    new KivChar('\u00ef', "omega", '\u03c9', "G:  GREEK SMALL LETTER OMEGA", 2, "omega"),

    // 0xf0
    new KivChar('\u00f0', "pi", '\u03c0', "G:  GREEK SMALL LETER PI", 2, "pi"),
    new KivChar('\u00f1', "theta", '\u03b8', "G:  GREEK SMALL LETTER THETA", 2, "theta", "vartheta"),
    new KivChar('\u00f2', "rho", '\u03c1', "G:  GREEK SMALL LETTER RHO", 2, "rho"),
    new KivChar('\u00f3', "sigma", '\u03c3', "G:  GREEK SMALL LETTER SIGMA", 2, "sigma"),
    new KivChar('\u00f4', "tau", '\u03c4', "G:  GREEK SMALL LETTER TAU", 2, "tau"),
    new KivChar('\u00f5', "strongdiamondclose", '\u298a', "MM: Z NOTATION RIGHT BINDING BRACKET", 1, "}", "|>", "strongdiamondclose"),
    new KivChar('\u00f6', "lquine", '\u231c', "MT: TOP LEFT CORNER", 1, "lquine"),
    new KivChar('\u00f7', "rquine", '\u231d', "MT: TOP RIGHT CORNER", 1, "rquine"),
    new KivChar('\u00f8', "xi", '\u03be', "G:  GREEK SMALL LETTER XI", 2, "xi"),
    new KivChar('\u00f9', "psi", '\u03c8', "G:  GREEK SMALL LETTER PSI", 2, "psi"),
    new KivChar('\u00fa', "zeta", '\u03b6', "G:  GREEK SMALL LETTER ZETA", 2, "zeta"),
    new KivChar('\u00fb', "oplus", '\u2295', "M:  CIRCLED PLUS", 1, "oplus", "o+"),
    new KivChar('\u00fc', "ominus", '\u2296', "M:  CIRCLED MINUS", 1, "ominus", "o-"),
    new KivChar('\u00fd', "otimes", '\u2297', "M:  CIRCLED TIMES", 1, "otimes", "o*"),
    new KivChar('\u00fe', "odiv", '\u2298', "M:  CIRCLED DIVISION SLASH", 1, "odiv", "o/"),
    new KivChar('\u00ff', "odot", '\u2299', "M:  CIRCLED DOT OPERATOR", 1, "odot", "o.")
  )

  val unicodeToAsciiTable: HashMap[Char, Char] = {
    val ht = HashMap[Char, Char]()
    for (i <- 0 to 0xff) {
      if (fontTable(i) != null)
      ht += (fontTable(i).unicode -> fontTable(i).number)
    }
    ht
  }

  private val unicodeToPureAsciiTable: HashMap[Char, String] = {
    val ht = HashMap[Char, String]()
    
    for (i <- 0 to 0xff) {
      if (fontTable(i) != null) {
        val desc = fontTable(i).latexname
        if (desc != "") {
          if (desc != """\""")
            ht += (fontTable(i).unicode -> ("""\""" + desc))
          else
            ht += (fontTable(i).unicode -> desc)
        } else
          ht += (fontTable(i).unicode -> fontTable(i).number.toString())
      }
    }
    
    ht
  }

  private val DEFAULT_CHAR = '@'

  def getKivChars: Array[KivChar] = {
    fontTable
  }

  def getKivCharObject(num: Int): KivChar = {
    fontTable(num)
  }

  def convertToUnicode(c: Char): Char = {
    if (c < '\u0100')
      fontTable(c).unicode
    else {
      System.err.println("Character with code " + c.toInt + " in KIV string???")
      fontTable('\u00ff').unicode
    }
  }

  def convertToUnicode(s: String): String = {
    s.map(convertToUnicode)
  }

  def convertToUnicode(s: Array[Byte]): String = {
    (for (b <- s) yield b match {
      case x if x < 0 => convertToUnicode((x + 256).toChar)
      case x => convertToUnicode(x.toChar)
    }).mkString
  }

  def convertToUnicode(i: Int): Char = {
    fontTable(i).unicode
  }

  def isConvertableToAscii(s: String): Boolean = { s.forall(isConvertableToAscii) }

  def isConvertableToAscii(c: Char): Boolean = { unicodeToAsciiTable.isDefinedAt(c) }

  def convertToAscii(c: Char): Char = {
    unicodeToAsciiTable.get(c) match {
      case None =>
        System.out.println("Can NOT convert character '"
          + c
          + "' from Unicode to Ascii!\nReplacing it by the default character ('"
          + DEFAULT_CHAR + "').")
        DEFAULT_CHAR
      case Some(ch) =>
        ch
    }
  }

  def convertToPureAscii(c: Char): String = {
    unicodeToPureAsciiTable.get(c) match {
      case None =>
        System.out.println("Can NOT convert character '"
          + c
          + "' from Unicode to pure ASCII!\nReplacing it by the default character ('"
          + DEFAULT_CHAR + "').")
        DEFAULT_CHAR.toString()
      case Some(s) => s
    }
  }

  def convertToAscii(s: String): String = {
    val ar = s.toCharArray()
    var changed = false
    for (i <- 0 until ar.size) {
      val unicode = ar(i)
      val ascii = convertToAscii(unicode)
      if (unicode != ascii) {
        changed = true
        ar.update(i, ascii)
      }
    }
    if (changed) ar.mkString else s
  }

  def convertToPureAscii(s: String): String = {
    val sb = new StringBuilder
    for (i <- 0 until s.size)
      sb.append(convertToPureAscii(s(i)))
    sb.toString()
  }

}
