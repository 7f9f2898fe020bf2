/*
 * Holds jkiv's application-wide GUI settings in one object: fonts, colors, window geometry,
 * scaling factors, function-key names and preloaded images. initStatic drives everything in a
 * fixed order. It reads the user's kivrc file into props and registers default values into the
 * separate defaultProps. It then collects every "font." and "color." key into the fonts and colors
 * lookup maps, applies kivrc scaling and pretty-printer settings to Scaling and GlobalOptions, and
 * finally loads and scales the images. getFont, getColor and the image fields only return useful
 * values after initStatic has run, and resources are looked up on the classpath first and in a
 * kiv-gui directory on disk second.
 */
package jkiv

import jkiv.gui.kivrc._
import jkiv.gui.tree.TreeCanvas
import jkiv.gui.util.JKivTextField
import jkiv.util.ExtProperties
import kiv.gui.{PaintTreeBasic, Scaling}
import kiv.util.GlobalOptions
import zentelio.util.Fileerror

import java.awt.{Color, Container, Cursor, Font, FontFormatException, GraphicsEnvironment, Image, MediaTracker, Rectangle, RenderingHints}
import java.awt.image.{AffineTransformOp, BufferedImage}
import java.io.{File, FileInputStream, FileNotFoundException, IOException, InputStream}
import java.nio.file.Paths
import java.awt.geom.AffineTransform
import javax.imageio.ImageIO
import javax.swing.text.Keymap
import javax.swing.{ImageIcon, JPopupMenu, KeyStroke}
import scala.collection.mutable

/**
  * Global parameter-like values for jkiv.
  */
final object GlobalProperties {
  /**
    * 0 if Scaling.isHighDPI is true, 1 otherwise.
    */
  val graphtextstyle: Int = if (Scaling.isHighDPI) 0 else 1
  val mouseWheelSpeed: Int = 45

  /**
    * Whether or not the whole framework is being run as the expert version.
    */
  private var expertMode: Boolean = false
  /**
   * Reports the flag stored by initStatic; it stays false until initStatic is called with expert
   * set to true.
   */
  def getExpertMode: Boolean = expertMode

  /** Whether or not we are running from an assembly jar or from an IDE
    * (in which case all resource files must be referenced individually) */
  private var assemblyJarMode: Boolean = false

  /**
   * The steps run in an order that matters. The two flags are stored first because loadKIVFont and
   * loadImage read assemblyJarMode. Props are loaded before anything reads them. Fonts, colors and
   * geometry defaults are registered before the custom font and color maps are collected. Scaling
   * factors are applied before init_Images, so kivrc icon scaling affects the loaded images.
   * Calling it again rebuilds the font and color maps, because both collection steps clear their
   * map first.
   */
  def initStatic(expert : Boolean, assembly : Boolean = false) : Unit = {
    expertMode = expert
    assemblyJarMode = assembly
    // Makes Swing popups heavyweight, so menus and popups can appear above heavyweight components
    // instead of being drawn beneath them.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false)
    // Runs before any font property is turned into a Font, so the font read from KIV.ttf is
    // already registered with the graphics environment when initStatic_CustomFonts resolves the
    // "KIV-plain-…" specifications.
    loadKIVFont()
    // The kivrc values must be in props before initStatic_CustomFonts, initStatic_CustomColor,
    // initstatic_setScale and init_prettyprinterwidth read from it.
    initStatic_LoadProps()
    initStatic_Font()
    initStatic_Color()
    initStatic_Geometry()
    // These two steps enumerate props after all registrations, so keys that exist only as
    // registered defaults are also visible here if the enumeration includes the defaults.
    initStatic_CustomFonts()
    initStatic_CustomColor()
    patchTextFields()
    // Placed before init_Images because loadImage multiplies icon sizes by Scaling.iconscale,
    // which this step may change.
    initstatic_setScale()
    init_prettyprinterwidth()
    init_Images()
  }

  ///////////////
  // ExtProperties instance holding actual values for in-app properties such as font and colors
  // on startup values found on the kivrc will be used and not the default set further below here
  ///////////////
  private val propsFile = "kivrc"
  /**
   * Receives every registerKivProp call; it is kept apart from props, so loading kivrc into props
   * never overwrites a registered default, and registering later never overwrites a loaded value.
   */
  private val defaultProps = new ExtProperties()
  private def registerKivProp(kp : KivProp) : Unit = {
    // Stores the property's default in string form under its name, e.g. "font.KIV" with
    // "KIV-plain-18" when fontscale is 1.0; a second registration under the same name replaces the
    // earlier entry.
    defaultProps.put(kp.getName, kp.defaultValueAsString)
  }
  /**
   * props is built on top of defaultProps and is the object every getter here reads from, whether
   * the value came from kivrc or from a registered default.
   */
  private val props = new ExtProperties(defaultProps)
  def getProperties: ExtProperties = {
    // Returns the live instance held by this object, so any change a caller makes is seen by every
    // later lookup here.
    props
  }
  private def initStatic_LoadProps(): Unit = {
    // The file is ".kivrc" inside the directory given by the user.home system property;
    // loadFromFile decides what happens when it is absent.
    val userdir = System.getProperty("user.home")
    val kivrcFile = new File(userdir, "." + propsFile)
    props.loadFromFile(kivrcFile)
  }

  /*
     This disables J/KIV's original behavior of ENTER in text fields closing the dialog.
  */
  private def patchTextFields() : Unit = {
    // This field is created only to reach a keymap; it is never shown or stored. Removing the
    // binding from that keymap affects every text component that shares it.
    val f = new JKivTextField()

    val enter : KeyStroke = KeyStroke.getKeyStroke(10, 0) // ENTER

    val map: Keymap = f.getKeymap
    // After this, pressing ENTER in such fields no longer triggers the keymap action bound to that
    // key.
    map.removeKeyStrokeBinding(enter)
  }

  //////////////////////
  // cursor
  //////////////////////
  private val fileNamePrefix = {
    // The path is relative to the process working directory, so the result depends on where the
    // program was started.
    val path = Paths.get("kiv-gui/images").toFile
    // Started inside the project root, "kiv-gui/images" exists and the prefix is "kiv-gui";
    // started one level below, the prefix falls back to "../kiv-gui". The prefix is used only for
    // on-disk fallbacks in getImageResource, getImageResourceNew and loadFontFromJar.
    if (path.exists() && path.isDirectory) "kiv-gui" else "../kiv-gui"
  }

  // cursor which should be set during expensive computation (e.g. automatic proof attempts, signature computation)
  val WaitCursor = new Cursor(Cursor.WAIT_CURSOR)
  // general default cursor
  val DefaultCursor = new Cursor(Cursor.DEFAULT_CURSOR)

  //////////////////////
  // Window-specific geometry properties
  //////////////////////
  def WindowGeometry: Rectangle = props.getGeometry("geometry.Window")
  /**
   * Registers a default under the same key that initStatic_Geometry uses, so whichever of the two
   * runs last supplies the default that WindowGeometry falls back to.
   */
  def setWindowGeometry(bdsstring: String): Unit = {
    registerKivProp(GeometryProp(
      "geometry.Window",
      bdsstring,
      "The main KIV windows (any that feature the 'stop'-button)\n" +
        "use this data for their initial size and positioning."))
  }
  /**
   * Mutable flags kept next to the window geometry; this object only stores them and never reads
   * them.
   */
  var WindowMaximizedHorizontal = false
  var WindowMaximizedVertical = false

  //////////////////////
  // fonts
  //////////////////////
  private def initStatic_Font() : Unit = {
    // Sizes are computed from Scaling.fontscale at registration time, which is before
    // initstatic_setScale applies any kivrc "fontscaling" value. For example, a fontscale of 1.5
    // gives "KIV-plain-27" here and "Dialog-plain-18" for the menu font.
    registerKivProp(FontProp(
      "font.KIV", "KIV-plain-" + (Scaling.fontscale * 18).toInt,
      "This font is used for rendering any formulae."))
    registerKivProp(FontProp(
      "font.SmallKIV", "KIV-plain-" + (Scaling.fontscale * 14).toInt,
      "This font is mainly used for ToolTips."))

    registerKivProp(FontProp(
      "font.Menu", "Dialog-plain-" + (Scaling.fontscale * 12).toInt,
      "Any menus are rendered in this font."))
    registerKivProp(FontProp(
      "font.Button", "Dialog-plain-" + (Scaling.fontscale * 14).toInt,
      "Any buttons' text is rendered in this font."))
    registerKivProp(FontProp(
      "font.Rule", "Dialog-plain-" + (Scaling.fontscale * 14).toInt,
      "The rules in the rule list (left part of the strategy panel)\n" +
        "are rendered in this font."))

    registerKivProp(FontProp(
      "font.Label", "Dialog-bold-" + (Scaling.fontscale * 14).toInt,
      "Most text labels are rendered in this font."))

    registerKivProp(FontProp(
      "font.Tree", "Dialog-plain-" + (Scaling.fontscale * 14).toInt,
      "Used to display lemma names, goal numbers etc.\n" +
        "in the proof trees."))

    registerKivProp(FontProp(
      "font.Header", "Dialog-plain-" + (Scaling.fontscale * 32).toInt,
      "Used to render the specification name\n" +
        "in the 'Summary' tab."))
  }

  /**
   * Keyed by the property name without its "font." prefix; initStatic_CustomFonts fills it and
   * getFont reads it.
   */
  private val fonts = mutable.Map[String, Font]()

  private def initStatic_Geometry() : Unit = {
    // With geometryscale 1.0 the default becomes "1350x800+50+50-50-50"; with 1.5 it becomes
    // "2025x1200+50+50-50-50". As with fonts, the scale is read before initstatic_setScale runs.
    val width = (1350 * Scaling.geometryscale).toInt
    val height = (800 * Scaling.geometryscale).toInt
    registerKivProp(
      GeometryProp("geometry.Window", width + "x" + height + "+50+50-50-50",
        "The main KIV windows (any that feature the 'stop'-button)\n" +
          "use this data for their initial size and positioning."))
  }

  private def initStatic_CustomFonts() : Unit = {
    // Clearing first means a repeated initStatic drops fonts whose keys have disappeared instead
    // of keeping stale entries.
    fonts.clear()
    val e = props.propertyNames()
    while (e.hasMoreElements) {
      val str: String = e.nextElement().asInstanceOf[String]
      if (str.startsWith("font.")) {
        // Strips the five-character prefix, so "font.SmallKIV" is stored as "SmallKIV" and is
        // later fetched with getFont("SmallKIV"); props.getFont turns the stored string into a
        // Font.
        fonts += (str.substring(5) -> props.getFont(str))
      }
    }
  }
  def getFont(key:String) : Font = {
    // Uses the map's apply, so an unknown key or a call before initStatic throws
    // NoSuchElementException instead of returning null.
    fonts(key)
  }

  ///////////////
  // colors
  ///////////////
  private def initStatic_Color() : Unit = {
    // Named palette entries. These keys do not start with "color.", so they never enter the colors
    // map; they exist so the component colors below can refer to them by name.
    registerKivProp(ColProp("black", "000000"))
    registerKivProp(ColProp("white", "ffffff"))
    registerKivProp(ColProp("honeydew", "f1ffee"))
    registerKivProp(ColProp("gray80", "cacaca"))
    registerKivProp(ColProp("gray46", "777777"))
    registerKivProp(ColProp("gray", "808080"))
    registerKivProp(ColProp("gray83", "d7d7d7"))
    registerKivProp(ColProp("lightgray", "dddddd"))
    registerKivProp(ColProp("darkgray", "333333"))
    registerKivProp(ColProp("gray71", "b2b2b2"))
    registerKivProp(ColProp("gray30", "4d4d4d"))
    registerKivProp(ColProp("gray19", "334422"))
    registerKivProp(ColProp("CustomPaleTurquoise", "e9fff6"))
    registerKivProp(ColProp("BlueishWhite", "f0f0ff"))
    registerKivProp(ColProp("RedishWhite", "fff0f0"))
    registerKivProp(ColProp("SlightlyRedishWhite", "fffaf0")) // colour "FloralWhite"
    registerKivProp(ColProp("silver", "eeeeee"))
    registerKivProp(ColProp("light_slate_blue", "8080ff"))
    registerKivProp(ColProp("dark_slate_blue", "424287"))
    registerKivProp(ColProp("RoyalBlue3", "3a5fd0"))
    registerKivProp(ColProp("SteelBlue4", "476b8e"))
    registerKivProp(ColProp("LightBlue3", "96bcdd"))
    registerKivProp(ColProp("LightSteelBlue2", "bdcaf4"))
    registerKivProp(ColProp("LightBlue", "adc4eb"))
    registerKivProp(ColProp("BlueViolett", "5555aa"))
    registerKivProp(ColProp("LightSteelBlue", "add8e6"))
    registerKivProp(ColProp("cyan", "00ffff"))
    registerKivProp(ColProp("blue", "0000ff"))
    registerKivProp(ColProp("darkblue", "0000a0"))
    registerKivProp(ColProp("midblue", "90b0f0"))
    registerKivProp(ColProp("pale_turquoise", "aeffdb"))
    registerKivProp(ColProp("PaleBlue", "d0ffff"))
    registerKivProp(ColProp("CustomLightSteelBlue", "ebf0ff"))
    registerKivProp(ColProp("CadetBlue3", "7ac5cd"))
    registerKivProp(ColProp("PaleTurquoise3", "96dddd"))
    registerKivProp(ColProp("LightBlue4", "68838b"))
    registerKivProp(ColProp("midBlue", "3939b0"))
    registerKivProp(ColProp("lavender", "e0e0ff"))
    registerKivProp(ColProp("lavendermist", "eaeaff"))
    registerKivProp(ColProp("LIGHTVIOLETT2", "c9c9fc"))
    registerKivProp(ColProp("DeepPink2", "e50b93"))
    registerKivProp(ColProp("purple", "a020f0"))
    registerKivProp(ColProp("LightPink", "ffc0ff"))
    registerKivProp(ColProp("magenta", "ff00ff"))
    registerKivProp(ColProp("violett", "dd82dd"))
    registerKivProp(ColProp("darkviolett", "9400d3"))
    registerKivProp(ColProp("red", "ff0000"))
    registerKivProp(ColProp("red4", "7d0000"))
    registerKivProp(ColProp("CustomLightRed", "ffb0b0"))
    registerKivProp(ColProp("LightRed", "ff7f7f"))
    registerKivProp(ColProp("AlertRed", "ff0f0f"))
    registerKivProp(ColProp("DarkRed", "8b0000"))
    registerKivProp(ColProp("green", "00ff00"))
    registerKivProp(ColProp("green2", "00dd00"))
    registerKivProp(ColProp("green4", "15a015"))
    registerKivProp(ColProp("DarkSeaGreen3", "a2e2a2"))
    registerKivProp(ColProp("PaleGreen2", "8af28e"))
    registerKivProp(ColProp("khaki3", "b0cc7a"))
    registerKivProp(ColProp("DarkSeaGreen2", "aaf2aa"))
    registerKivProp(ColProp("LIGHTGREEN2", "8af28a"))
    registerKivProp(ColProp("dark_green", "008b20"))
    registerKivProp(ColProp("yellow2", "e1e100"))
    registerKivProp(ColProp("yellow", "ffff00"))
    registerKivProp(ColProp("khaki1", "f1f180"))
    registerKivProp(ColProp("light_goldenrod", "e1e170"))
    registerKivProp(ColProp("pale_goldenrod", "f7f7a4"))
    registerKivProp(ColProp("lemon_chiffon", "ffffcc"))
    registerKivProp(ColProp("LemonChiffon2", "eeeebb"))
    registerKivProp(ColProp("moccasin", "ffefaa"))
    registerKivProp(ColProp("OliverDrab1", "ccdd44"))
    registerKivProp(ColProp("CustomLightYellow", "ffffe4"))
    registerKivProp(ColProp("orange", "ffc800"))
    registerKivProp(ColProp("tan1", "ffcf88"))
    registerKivProp(ColProp("orangered", "f06000"))
    registerKivProp(ColProp("darkorange", "aa7711"))
    registerKivProp(ColProp("LightSalmon3", "ba9859"))


    // custom: menus (component-specific)
    registerKivProp(ColProp("color.MenuItem.BG", "lightgray"))
    // Component color keys start with "color." and are collected by initStatic_CustomColor. Their
    // default value is usually a palette name registered above, such as "lightgray", and
    // props.getColor turns that value into a Color.
    registerKivProp(ColProp("color.MenuItem.FG", "darkgray"))

    // custom: tree window
    registerKivProp(ColProp("color.Tree.Text", "black"))
    registerKivProp(ColProp("color.TreeLine.ClosedBranch", "green"))
    registerKivProp(ColProp("color.TreeLine.OpenBranch", "red"))
    registerKivProp(ColProp("color.TreeLine.ApplyVD", "RoyalBlue3"))
    registerKivProp(ColProp("color.TreeNode.Assert", "gray30"))
    registerKivProp(ColProp("color.TreeNode.CallCaseDistinction", "blue"))
    registerKivProp(ColProp("color.TreeNode.Default", "black"))
    registerKivProp(ColProp("color.TreeNode.InductionInvariant", "red"))
    registerKivProp(ColProp("color.TreeNode.Lemma", "green"))
    registerKivProp(ColProp("color.TreeNode.LoopUnwindExit", "DeepPink2"))
    registerKivProp(ColProp("color.TreeLine.ProofLemma", "DarkSeaGreen3"))
    registerKivProp(ColProp("color.TreeNode.Quantifier", "green"))
    registerKivProp(ColProp("color.TreeNode.Speclemma", "blue"))
    registerKivProp(ColProp("color.TreeNode.Text", "black"))
    registerKivProp(ColProp("color.TreeNode.TLIfWhile", "purple"))
    registerKivProp(ColProp("color.TreeNode.Weakening", "red4"))
    registerKivProp(ColProp("color.AxiomGraphView.Axiom", "violett"))
    registerKivProp(ColProp("color.AxiomGraphView.PartiallyProved", "LightSteelBlue"))
    registerKivProp(ColProp("color.AxiomGraphView.Unknown", "gray"))
    registerKivProp(ColProp("color.AxiomGraphView.Proved", "green"))
    // Some component defaults give six hex digits directly instead of a palette name, as here and
    // for "color.Sequent.HighlightLocal".
    registerKivProp(ColProp("color.AxiomGraphView.WeakValid", "ffafaf"))
    registerKivProp(ColProp("color.AxiomGraphView.Invalid", "red"))
    registerKivProp(ColProp("color.AxiomGraphView.Siginvalid", "ffc800"))
    registerKivProp(ColProp("color.AxiomGraphView.Unproved", "white"))


    // custom: confirm window
    registerKivProp(ColProp("color.ConfirmWindow.BG", "BlueishWhite"))
    registerKivProp(ColProp("color.ConfirmWindow.FG", "black"))
    registerKivProp(ColProp("color.ConfirmWindow.Button.Frame", "cyan"))

    // custom: devgraph window
    registerKivProp(ColProp("color.DevgraphNode.Lib", "orange"))
    registerKivProp(ColProp("color.DevgraphNode.LibInvalid", "gray"))
    registerKivProp(ColProp("color.DevgraphNode.Created", "white"))
    registerKivProp(ColProp("color.DevgraphNode.Installed", "LightBlue"))
    registerKivProp(ColProp("color.DevgraphNode.Locked", "yellow"))
    registerKivProp(ColProp("color.DevgraphNode.Proved", "green"))
    registerKivProp(ColProp("color.DevgraphNode.Invalid", "LightRed"))
    registerKivProp(ColProp("color.DevgraphNode.Font", "black"))
    // custom: devgraph node view
    registerKivProp(ColProp("color.DevgraphNode.NodeView.Border", "black"))
    registerKivProp(ColProp("color.DevgraphNode.NodeView.Text", "black"))

    // custom: node view
    registerKivProp(ColProp("color.DevgraphNode.NodeView.Border", "black"))
    registerKivProp(ColProp("color.DevgraphNode.NodeView.Text", "black"))

    // custom: display window
    registerKivProp(ColProp("color.DisplayWindow.BG", "BlueishWhite"))
    registerKivProp(ColProp("color.DisplayWindow.FG", "black"))
    registerKivProp(ColProp("color.DisplayWindow.Button.Frame", "cyan"))

    // custom: error window
    registerKivProp(ColProp("color.ErrorWindow.BG", "SteelBlue4"))
    registerKivProp(ColProp("color.ErrorWindow.FG", "white"))
    registerKivProp(ColProp("color.ErrorWindow.Button.Frame", "red"))

    // custom: graph view
    registerKivProp(ColProp("color.Graph.Slider.BG", "silver"))
    registerKivProp(ColProp("color.Graph.BottomPanel.BG", "silver"))
    registerKivProp(ColProp("color.Graph.SearchPanel.BG", "silver"))
    registerKivProp(ColProp("color.Graph.SearchPanel.FG", "darkgray"))
    registerKivProp(ColProp("color.Graph.SearchPanel.ClearButton.BG", "silver"))
    registerKivProp(ColProp("color.Graph.SearchPanel.ClearButton.FG", "darkgray"))
    registerKivProp(ColProp("color.Graph.ZoomPanel.BG", "silver"))
    registerKivProp(ColProp("color.Graph.BG", "silver"))
    registerKivProp(ColProp("color.GraphNodeChoiceDialog.BG", "yellow"))
    registerKivProp(ColProp("color.Graph.EdgeColor", "RoyalBlue3"))

    // custom: heuristic
    registerKivProp(ColProp("color.HeuristicWindow.BG", "midblue"))
    registerKivProp(ColProp("color.HeuristicWindow.FG", "black"))
    registerKivProp(ColProp("color.HeuristicWindow.Select.Frame.FG", "black"))
    registerKivProp(ColProp("color.HeuristicWindow.Select.Frame.BG", "cyan"))
    registerKivProp(ColProp("color.HeuristicWindow.Select.BG", "BlueishWhite"))
    registerKivProp(ColProp("color.HeuristicWindow.Select.FG", "black"))
    registerKivProp(ColProp("color.HeuristicWindow.Arrange.Frame.FG", "black"))
    registerKivProp(ColProp("color.HeuristicWindow.Arrange.Frame.BG", "midblue"))
    registerKivProp(ColProp("color.HeuristicWindow.Arrange.BG", "BlueishWhite"))
    registerKivProp(ColProp("color.HeuristicWindow.Arrange.FG", "black"))
    registerKivProp(ColProp("color.HeuristicWindow.Arrange.Slct.BG", "cyan"))
    registerKivProp(ColProp("color.HeuristicWindow.Arrange.Slct.FG", "black"))

    // custom: info window
    registerKivProp(ColProp("color.InfoWindow.BG", "light_goldenrod"))
    registerKivProp(ColProp("color.InfoWindow.Comment.FG", "black"))
    registerKivProp(ColProp("color.InfoWindow.Info.FG", "black"))
    registerKivProp(ColProp("color.InfoWindow.Info.BG", "white"))

    // custom: input window
    registerKivProp(ColProp("color.InputWindow.Descrpt.BG", "cyan"))
    registerKivProp(ColProp("color.InputWindow.Descrpt.FG", "black"))
    registerKivProp(ColProp("color.InputWindow.Descrpt.Frame", "black"))
    registerKivProp(ColProp("color.InputWindow.List.BG", "BlueishWhite"))
    registerKivProp(ColProp("color.InputWindow.List.FG", "black"))
    registerKivProp(ColProp("color.InputWindow.List.Slct.BG", "BlueViolett"))
    registerKivProp(ColProp("color.InputWindow.List.Slct.FG", "yellow"))
    registerKivProp(ColProp("color.InputWindow.Edit.BG", "white"))
    registerKivProp(ColProp("color.InputWindow.Edit.FG", "black"))
    registerKivProp(ColProp("color.InputWindow.Edit.Slct", "LightSteelBlue2"))
    registerKivProp(ColProp("color.InputWindow.History.BG", "lightgray"))
    registerKivProp(ColProp("color.InputWindow.History.FG", "darkgray"))
    registerKivProp(ColProp("color.InputWindow.Button.Frame", "cyan"))
    registerKivProp(ColProp("color.InputWindow.PrevButton.FG", "black"))
    registerKivProp(ColProp("color.InputWindow.NextButton.FG", "black"))
    registerKivProp(ColProp("color.InputWindow.ErrorText.BG", "red"))
    registerKivProp(ColProp("color.Input.Choice.BG", "LightSteelBlue2"))
    registerKivProp(ColProp("color.Input.Paren.Match.BG", "pale_turquoise"))
    registerKivProp(ColProp("color.Input.Paren.Mismatch.BG", "red"))

    // KIV-specific
    registerKivProp(ColProp("color.KivButton.BG", "PaleBlue", "The standard KIV button background."))
    // The optional third argument attaches a description to the property, as it does for the fonts
    // and the window geometry.
    registerKivProp(ColProp("color.KivButton.FG", "black", "The standard KIV button foreground (i.e. text)."))

    // custom: lemma infos
    registerKivProp(ColProp("color.LemmaInfos.BG", "LightBlue"))
    registerKivProp(ColProp("color.LemmaInfos.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Name.BG", "white"))
    registerKivProp(ColProp("color.LemmaInfos.Name.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Type.BG", "white"))
    registerKivProp(ColProp("color.LemmaInfos.Type.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Sequent.Frame.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Sequent.Frame.BG", "LightBlue"))
    registerKivProp(ColProp("color.LemmaInfos.Sequent.BG", "white"))
    registerKivProp(ColProp("color.LemmaInfos.Sequent.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Comment.Frame.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Comment.Frame.BG", "LightBlue"))
    registerKivProp(ColProp("color.LemmaInfos.Comment.BG", "white"))
    registerKivProp(ColProp("color.LemmaInfos.Comment.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Flags.Frame.BG", "LightBlue"))
    registerKivProp(ColProp("color.LemmaInfos.Flags.Frame.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Flags.BG", "LightBlue"))
    registerKivProp(ColProp("color.LemmaInfos.Flags.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Flags.Field.BG", "white"))
    registerKivProp(ColProp("color.LemmaInfos.Flags.Field.FG", "black"))
    registerKivProp(ColProp("color.LemmaInfos.Button.Frame", "LightBlue"))

    // custom: lemma list panel
    registerKivProp(ColProp("color.LemmaListPanel.LemmaCell.FG", "black"))
    registerKivProp(ColProp("color.LemmaListPanel.LemmaCell.BG", "white"))
    registerKivProp(ColProp("color.LemmaListPanel.LemmaCell.Selected.BG", "LightBlue"))
    registerKivProp(ColProp("color.LemmaListPanel.LemmaCell.NonSelectable.BG", "gray80"))
    registerKivProp(ColProp("color.LemmaListPanel.BG", "white"))
    registerKivProp(ColProp("color.LemmaListPanel.FG", "darkgray"))
    registerKivProp(ColProp("color.LemmaListPanel.Search.BG", "white"))
    registerKivProp(ColProp("color.LemmaListPanel.Search.FG", "black"))

    // custom: heuristic panel
    registerKivProp(ColProp("color.HeuristicPanel.BG", "silver"))
    registerKivProp(ColProp("color.HeuristicPanel.FG", "darkgray"))

    // custom: main menu
    registerKivProp(ColProp("color.MainMenu.BG", "white"))
    registerKivProp(ColProp("color.MainMenu.MenuBar.BG", "LightSteelBlue2"))

    // custom: search (in tree)
    registerKivProp(ColProp("color.SearchModule.Selected", "magenta"))
    registerKivProp(ColProp("color.SearchModule.TextBox.FG", "black"))
    registerKivProp(ColProp("color.SearchModule.TextBox.NotFound", "red"))

    // custom: sequent window
    registerKivProp(ColProp("color.SequentWindow.BG", "khaki1"))
    registerKivProp(ColProp("color.SequentWindow.Info.BG", "white"))
    registerKivProp(ColProp("color.SequentWindow.Comment.FG", "black"))
    registerKivProp(ColProp("color.SequentWindow.Info.FG", "black"))

    /* colors used for displaying and highlighting sequents
     */
    registerKivProp(ColProp("color.Sequent.FG", "black", "Text color for sequents."))
    registerKivProp(ColProp("color.Sequent.MarkChanged", "red",
      "Used for highlighting changed formulas from the last rule application."))
    registerKivProp(ColProp("color.Sequent.MarkRuleChanged", "DeepPink2",
      "Used for highlighting formulas changed by the last rule on which a rule is applied."))
    registerKivProp(ColProp("color.Sequent.MarkRule", "blue",
      "Used for highlighting formulas on which a rule is applied."))
    registerKivProp(ColProp("color.Sequent.MarkUnknown", "RoyalBlue3",
      "Used temporary for highlighting a formula part."))
    registerKivProp(ColProp("color.Sequent.HighlightGlobal", "LIGHTGREEN2",
      "Used for highlighting global selections."))
    registerKivProp(ColProp("color.Sequent.HighlightLocal", "c0c0c0",
      "Used for highlighting local selections."))

    // custom: signature
    registerKivProp(ColProp("color.SignaturePanel.FG", "black"))
    registerKivProp(ColProp("color.SignaturePanel.BG", "white"))
    registerKivProp(ColProp("color.SignaturePanel.Header.FG", "darkgray"))
    registerKivProp(ColProp("color.SignaturePanel.Header.BG", "lightgray"))

    // custom: simplifier
    registerKivProp(ColProp("color.Simplifier.Frame.BG", "honeydew"))
    registerKivProp(ColProp("color.Simplifier.Frame.FG", "dark_green"))
    registerKivProp(ColProp("color.Simplifier.BG", "honeydew"))
    registerKivProp(ColProp("color.Simplifier.FG", "black"))
    registerKivProp(ColProp("color.Simplifier.Slct.BG", "dark_green"))
    registerKivProp(ColProp("color.Simplifier.Slct.FG", "white"))

    // custom: spec
    registerKivProp(ColProp("color.SpecPanel.FG", "black"))
    registerKivProp(ColProp("color.SpecPanel.BG", "honeydew"))

    // custom: SpeedKIVSymbolInputer
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.TableCellBG", "white"))
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.SelectedBG", "lavender"))
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.MarkedBG", "LightSteelBlue2"))
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.FocusBorder", "black"))
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.TableCellFG", "black"))
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.BG", "LightSteelBlue2"))
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.FG", "black"))
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.MsgStatusBar.FG", "black"))
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.Menu.BG", "honeydew"))
    registerKivProp(ColProp("color.SpeedKIVSymbolInputer.ToolTipBG", "white"))

    // custom: StatusFrame
    registerKivProp(ColProp("color.StatusFrame.BG", "LightBlue"))
    registerKivProp(ColProp("color.StatusFrame.Msg.BG", "white"))
    registerKivProp(ColProp("color.StatusFrame.Msg.FG", "black"))
    registerKivProp(ColProp("color.StatusFrame.IDLE.BG", "yellow2"))
    registerKivProp(ColProp("color.StatusFrame.INPUT.BG", "red"))
    registerKivProp(ColProp("color.StatusFrame.BUSY.BG", "red"))
    registerKivProp(ColProp("color.StatusFrame.StopButton.BG", "yellow2"))

    // custom: StrategyFrame
    registerKivProp(ColProp("color.StrategyFrame.MenuBar.BG", "cyan"))
    registerKivProp(ColProp("color.StrategyFrame.BG", "cyan"))
    registerKivProp(ColProp("color.StrategyFrame.Rules.BG", "BlueishWhite"))
    registerKivProp(ColProp("color.StrategyFrame.Rules.FG", "black"))
    registerKivProp(ColProp("color.StrategyFrame.Rules.Slct.FG", "white"))
    registerKivProp(ColProp("color.StrategyFrame.Rules.Slct.BG", "AlertRed"))
    registerKivProp(ColProp("color.StrategyFrame.Goal.BG", "SlightlyRedishWhite"))
    registerKivProp(ColProp("color.StrategyFrame.Goal.FG", "gray80"))
    registerKivProp(ColProp("color.StrategyFrame.ToolBar.Button.FG", "yellow"))
    registerKivProp(ColProp("color.StrategyFrame.ToolBar.Button.BG", "dark_slate_blue"))

    // custom: SystemStateGUI
    registerKivProp(ColProp("color.SystemStateGUI.FG", "black"))
    registerKivProp(ColProp("color.SystemStateGUI.IDLE", "green"))
    registerKivProp(ColProp("color.SystemStateGUI.INPUT", "yellow"))
    registerKivProp(ColProp("color.SystemStateGUI.BUSY", "red"))

    // custom: theorem base panel
    registerKivProp(ColProp("color.TheoremBasePanel.BG", "midBlue"))
    registerKivProp(ColProp("color.TheoremBasePanel.FG", "black"))
    registerKivProp(ColProp("color.TheoremBasePanel.Table.FG", "black"))
    registerKivProp(ColProp("color.TheoremBasePanel.Table.BG", "white"))

    // custom: theoremlist
    registerKivProp(ColProp("color.ThmlistAxiom", "LightPink"))
    registerKivProp(ColProp("color.ThmlistProved", "pale_turquoise"))
    registerKivProp(ColProp("color.ThmlistNeedProof", "silver"))
    registerKivProp(ColProp("color.ThmlistInvalid", "CustomLightRed"))
    registerKivProp(ColProp("color.ThmlistUsedInvalid", "CustomLightRed"))
    registerKivProp(ColProp("color.ThmlistSigInvalid", "tan1"))
    registerKivProp(ColProp("color.ThmlistForcedInvalidProved", "CustomLightRed"))
    registerKivProp(ColProp("color.ThmlistForcedInvalidPartiallyProved", "LightBlue4"))
    registerKivProp(ColProp("color.ThmlistPartial", "LightBlue"))
    registerKivProp(ColProp("color.ThmlistUnproved", "LightBlue"))

    // custom: tree outlook window
    registerKivProp(ColProp("color.TreeOutlookWindow.BG", "white"))
    registerKivProp(ColProp("color.TreeOutlookWindow.ViewFinder", "red"))

    // custom: tree window
    registerKivProp(ColProp("color.TreeWindow.BG", "gray83"))
    registerKivProp(ColProp("color.TreeWindow.MenuBar.BG", "khaki1"))
    registerKivProp(ColProp("color.TreeWindow.InvertedRectangle", "red"))

    // custom: unit panel
    registerKivProp(ColProp("color.UnitPanel.ToolBar.BG", "SteelBlue4"))
    registerKivProp(ColProp("color.UnitPanel.ToolBar.Button.BG", "LightSteelBlue2"))
    registerKivProp(ColProp("color.UnitPanel.ToolBar.Button.FG", "black"))
    registerKivProp(ColProp("color.UnitPanel.MenuBar.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitPanel.BG", "midBlue"))
    registerKivProp(ColProp("color.UnitPanel.FG", "red"))
    registerKivProp(ColProp("color.UnitPanel.Pane.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitPanel.Pane.FG", "black"))
    registerKivProp(ColProp("color.UnitPanel.Pane.Selected", "LightSteelBlue2"))

    // custom: unit summary panel
    registerKivProp(ColProp("color.UnitSummaryPanel.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Dir.Label.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Dir.Label.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Dir.BG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Dir.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Child.Frame.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Child.Frame.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Child.BG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Child.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Child.Slct.BG", "LightSteelBlue2"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Child.Slct.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.TheoremSearch.BG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.TheoremSearch.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Parent.Frame.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Parent.Frame.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Parent.BG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Parent.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Parent.Slct.BG", "LightSteelBlue2"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Parent.Slct.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Comment.Frame.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Comment.Frame.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Comment.BG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Comment.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Axioms.Frame.BG", "lavendermist"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Axioms.Frame.FG", "purple"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Axioms.BG", "lavendermist"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Axioms.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Axioms.Slct.BG", "purple"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Axioms.Slct.FG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Invalid.Frame.BG", "RedishWhite"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Invalid.Frame.FG", "AlertRed"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Invalid.BG", "RedishWhite"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Invalid.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Invalid.Slct.BG", "AlertRed"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Invalid.Slct.FG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Partial.Frame.BG", "BlueishWhite"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Partial.Frame.FG", "blue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Partial.BG", "BlueishWhite"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Partial.FG", "blue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Partial.Slct.BG", "blue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Partial.Slct.FG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Proved.Frame.BG", "honeydew"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Proved.Frame.FG", "dark_green"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Proved.BG", "honeydew"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Proved.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Proved.Slct.BG", "dark_green"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Proved.Slct.FG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Siginvalid.Frame.BG", "RedishWhite"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Siginvalid.Frame.FG", "orangered"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Siginvalid.BG", "RedishWhite"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Siginvalid.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Siginvalid.Slct.BG", "orangered"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Siginvalid.Slct.FG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Unproved.Frame.BG", "silver"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Unproved.Frame.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Unproved.BG", "silver"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Unproved.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Unproved.Slct.BG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Unproved.Slct.FG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Split.BG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Split.FG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Stat.Frame.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Statistics.BG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Statistics.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Status.Frame.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Status.Frame.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Status.Logo", "LightBlue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Status.Label.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Status.Label.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Status.BG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Status.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Status.Text.BG", "white"))
    registerKivProp(ColProp("color.UnitSummaryPanel.Status.Text.FG", "black"))
    registerKivProp(ColProp("color.UnitSummaryPanel.TheoremBase.BG", "LightBlue"))
    registerKivProp(ColProp("color.UnitSummaryPanel.TheoremBase.FG", "black"))
  }

  /**
   * Keyed by the property name without its "color." prefix, e.g. "Tree.Text" for
   * "color.Tree.Text"; only initStatic_CustomColor fills it.
   */
  private val colors = mutable.Map[String, Color]()

  // not an in-app color but a renderingcolor needed for screenshots
  var markingColor : Color = Color.lightGray

  private def initStatic_CustomColor() : Unit = {
    // Cleared for the same reason as fonts: a repeated initialisation rebuilds the map from the
    // current props only.
    colors.clear()
    val e = props.propertyNames()
    while (e.hasMoreElements) {
      val str: String = e.nextElement().asInstanceOf[String]
      if (str.startsWith("color.")) {
        // Drops the six-character "color." prefix, so "color.StatusFrame.IDLE.BG" is stored as
        // "StatusFrame.IDLE.BG". Palette names like "black" fail the startsWith test and are
        // skipped.
        colors += (str.substring(6) -> props.getColor(str))
      }
    }
  }

  def getColor(key : String): Color = {
    // Like getFont, this throws NoSuchElementException for a key that was never collected,
    // including every lookup made before initStatic.
    colors(key)
  }

  // mapping of function keys
  private val keytofunction: Map[String, String] =
    // Maps a key name to a function name, e.g. "F6" to "SExprBackward"; only these three keys have
    // entries.
    Map[String, String](
      "F12" -> "ShowSpecialCharacterDialog",
      "F6" -> "SExprBackward",
      "F7" -> "SExprForward")

  def getKeyFunction(key : String): String = {
    // Returns the empty string for any key without an entry, e.g. "F5", so callers can test for ""
    // instead of handling an Option.
    keytofunction.get(key) match {
      case s if s.isEmpty => ""
      case s=> s.get
    }
  }
  val textAA: AnyRef = RenderingHints.VALUE_TEXT_ANTIALIAS_ON
  val GraphicsAA: Boolean = true

  ////////////////////////////////////////////////////////////////////////////////
  //scale setting
  //////////////////////////////////////////////////////////////////////////////
  // called to load a potential system-specific pretty printer configuration
  def init_prettyprinterwidth() : Unit = {
    try {
      // A value of 0 is treated as "not set" and leaves GlobalOptions.param_default_line_width
      // unchanged.
      val x = props.getInt("prettyprinter_width")
      if (x != 0) {
        // Only widths from 30 to 150 inclusive are accepted; 20 or 200 is reported on stderr and
        // ignored.
        if (x < 30 || x > 150) {
          System.err.println("Ignoring illegal pretty printer width = " + x)
        }
        else {
          System.out.println("Found pretty printer width = " + x)
          GlobalOptions.param_default_line_width = x
        }
      }
    }
    catch {
      // Any Throwable raised while reading or applying the width is swallowed, so a bad entry
      // never stops initStatic and the existing default width stays in place.
      case _ : Throwable => ()
    }
  }

  // called to load potential system-specific scale factors for icons, graph, tree, geometry and fonts from the properties
  def initstatic_setScale() : Unit = {
    try {
      // Each factor follows the same pattern. A value of exactly 1.0 is skipped, values in the
      // accepted range are written to Scaling, and anything else is reported and ignored. Each
      // read sits in its own try, so one bad entry does not block the others.
      val x = props.getFloat("iconscaling")
      if (x != 1.0f) {
        // The accepted range is 1.1 to 10, so a factor below 1 such as 0.8 cannot shrink icons; it
        // is rejected along with values such as 1.05 or 12.
        if (x < 1.1f || x > 10)
          System.err.println("Ignoring illegal icon scaling factor = " + x)
        else {
          System.out.println("Found icon scaling factor = " + x)
          Scaling.iconscale = x
        }
      }
    }
    catch {
      case _: Throwable => ()
    }
    try {
      val x = props.getFloat("graphscaling")
      if (x != 1.0f) {
        if (x < 1.1f || x > 10)
          System.err.println("Ignoring illegal graph scaling factor = " + x)
        else {
          System.out.println("Found graph scaling factor = " + x)
          Scaling.graphscale = x
        }
      }
    }
    catch {
      case _: Throwable => ()
    }
    try {
      val x = props.getFloat("treescaling")
      if (x != 1.0f) {
        if (x < 1.1f || x > 10)
          System.err.println("Ignoring illegal tree scaling factor = " + x)
        else {
          System.out.println("Found tree scaling factor = " + x)
          Scaling.treescale = x
        }
      }
    }
    catch {
      case _: Throwable => ()
    }
    try {
      val x = props.getFloat("mintreescaling")
      if (x != 1.0f) {
        // The minimal tree scale must lie between 0.1 and 0.9. Unlike the other factors, a
        // rejected value is replaced by 0.3 instead of leaving Scaling untouched.
        if (x < 0.1f || x > 0.9f) {
          System.err.println("Ignoring illegal minimal tree scaling factor = " + x)
          Scaling.mintreescale = 0.3f
        } else {
          System.out.println("Found minimal tree scaling factor = " + x)
          Scaling.mintreescale = x
        }
      }
    }
    catch {
      case _: Throwable => ()
    }
    try {
      val x = props.getFloat("maxtreescaling")
      if (x != 1.0f) {
        // The maximal tree scale must lie between 1.1 and 3; a rejected value, such as 5, resets
        // Scaling.maxtreescale to 2.0.
        if (x < 1.1f || x > 3) {
          System.err.println("Ignoring illegal maximal tree scaling factor = " + x)
          Scaling.maxtreescale = 2.0f
        } else {
          System.out.println("Found maximal tree scaling factor = " + x)
          Scaling.maxtreescale = x
        }
      }
    }
    catch {
      case _: Throwable => ()
    }
    try {
      val x = props.getFloat("geometryscaling")
      if (x != 1.0f) {
        if (x < 1.1f || x > 10)
          System.err.println("Ignoring illegal tree scaling factor = " + x)
        else {
          System.out.println("Found tree scaling factor = " + x)
          Scaling.geometryscale = x
        }
      }
    }
    catch {
      case _: Throwable => ()
    }
    try {
      val x = props.getFloat("fontscaling")
      if (x != 1.0f) {
        if (x < 1.1f || x > 10)
          System.err.println("Ignoring illegal tree scaling factor = " + x)
        else {
          System.out.println("Found tree scaling factor = " + x)
          Scaling.fontscale = x
        }
      }
    }
    catch {
      case _: Throwable => ()
    }

    // The tree painters are reinitialised only when the tree scale differs from 1.0, whether that
    // value came from kivrc or was already set in Scaling.
    if (Scaling.treescale != 1.0f) {
      PaintTreeBasic.Init_scaling(Scaling.treescale)
      TreeCanvas.Init_scaling(Scaling.treescale)
    }
  }

////////////////////////////////////////////////////////////////////////////////
// loading resources
////////////////////////////////////////////////////////////////////////////////
  def loadImage(name: String, w0: Int, h0: Int): BufferedImage = {
    // In assembly-jar mode images sit at the resource root ("/stop.png"); otherwise they are under
    // "/images" ("/images/stop.png").
    val prefixStr = if (assemblyJarMode) "" else "/images"
    val img = getImageResource(s"$prefixStr/$name")
    val w1 = img.getWidth (null)
    val h1 = img.getHeight(null)
    if (w0 != -1 && (w0 != w1 || h0 != h1)) {
      val zz=1
    }

    // A requested width of -1 returns the image at its native size, ignoring h0 and
    // Scaling.iconscale.
    if (w0 == -1) {
      img
    }
    else {
      // Target size is the requested size times the icon scale and then truncated, e.g. 22 × 1.5 =
      // 33 pixels or 22 × 1.3 = 28.6 → 28.
      val w = (Scaling.iconscale * w0).toInt
      val h = (Scaling.iconscale * h0).toInt

      val rimg = computeScaledImage(img, w, h, name)
      rimg
    }
  }

  private def loadFontFromJar(name: String): InputStream = {
    var resource_input_stream: InputStream = null
    // Fonts use the same layout rule as images: the resource root in assembly-jar mode and
    // "/fonts" otherwise.
    val prefixStr = if (assemblyJarMode) "" else "/fonts"
    resource_input_stream = getFontResource(s"$prefixStr/$name")

    if (resource_input_stream != null) {
      resource_input_stream
    } else {
      try {
        // The disk fallback joins the working-directory prefix with the resource path, e.g.
        // "kiv-gui/fonts/KIV.ttf" or "../kiv-gui/fonts/KIV.ttf" outside assembly-jar mode.
        resource_input_stream = getFontFile( s"$fileNamePrefix$prefixStr/$name")
        if (resource_input_stream != null) {
          return resource_input_stream
        }
      }
      catch {
        case _: FileNotFoundException => ()
      }
      // Reached when neither the classpath nor the file yields a stream; the caller receives null.
      println("Could not load KIV font.")
      null
    }
  }

  private def loadKIVFont() : Unit = {
    val thefont = loadFontFromJar ("KIV.ttf")
    try {
      // Reads the TrueType data from the stream and registers the font with the local graphics
      // environment, so Font lookups by its family name can find it afterwards.
      val kivfont = Font.createFont(Font.TRUETYPE_FONT, thefont)
      val ge = GraphicsEnvironment.getLocalGraphicsEnvironment
      ge.registerFont(kivfont)
    }
    catch {
      // A malformed font file or a read error is printed and the application continues with
      // whatever fonts the system offers.
      case e1: FontFormatException => e1.printStackTrace ()
      case e2: IOException         => e2.printStackTrace ()
    }
    finally {
      // The stream opened by loadFontFromJar is closed here whether or not registration succeeded.
      if (thefont != null) thefont.close()
    }
  }

  /**
   * The name is resolved relative to the working directory; FileInputStream throws
   * FileNotFoundException when the file is missing, which loadFontFromJar catches.
   */
  def getFontFile(name: String): InputStream = {
    val f = new File(name)
    new FileInputStream (f)
  }

  def getFontResource(name: String): InputStream = {
    // Class.getResourceAsStream returns null when no resource has that name, which is the signal
    // loadFontFromJar uses to try the disk.
    getClass.getResourceAsStream(name)
  }

  def getImageResource(name: String): BufferedImage = {
    // A null name short-circuits to a null image without logging.
    if (name == null) {
      return null
    }
    var image: BufferedImage = null
    try {
      // The classpath is tried first; the on-disk copy is used only when no resource stream
      // exists.
      val imgStream = getClass.getResourceAsStream(name)
      image = if(imgStream != null) {
        // The resource stream is closed in finally, so it is released even when decoding fails.
        try ImageIO.read(imgStream) finally imgStream.close()
      } else {
        // The disk path is the prefix plus "/" plus the resource name, e.g. "kiv-gui" + "/" +
        // "/images/stop.png". ImageIO.read returns null when no reader recognises the data.
        ImageIO.read(new File(fileNamePrefix + "/" + name))
      }
    } catch {
      case e: Exception => 
        // Every failure is logged with the name and exception and turned into a null result, so
        // callers must be ready for null.
        System.err.println(s"getImageResource: ERROR getting resource: <${name}>: $e")
        image = null
    }
    image
  }

  // like getImageResource, but waits via a MediaTracker until the image is fully loaded
  def getImageResourceNew(name: String): Image = {
    if (name == null) {
      return null
    }
    var image: Image = null
    try {
      // The tracker needs some component to attach to; an empty Container serves that purpose
      // only.
      val tracker = new MediaTracker(new Container)
      val imgStream = getClass.getResourceAsStream(name)
      val img = if(imgStream != null) {
        try ImageIO.read(imgStream) finally imgStream.close()
      } else {
        ImageIO.read(new File(fileNamePrefix + "/" + name))
      }
      tracker.addImage(img, 0)
      // Blocks the calling thread until the tracker reports the image finished, so the returned
      // Image is complete; an interruption lands in the catch below and yields null.
      tracker.waitForAll()
      image = img
    } catch {
      case e: Exception => 
        System.err.println(s"getImageResource: ERROR getting resource: <${name}>: $e")
        image = null
    }
    image
  }

  ////////////////////////////////
  // easy access to images
  //////////////////////////////
  var logoimg: Image = _
  /**
   * All image fields stay null until init_Images assigns them during initStatic, so code that
   * reads them earlier sees null.
   */
  var iconimg: Image = _
  var errorimg: Image = _
  var stopimg: Image = _
  var provedimg: Image = _
  var zoomimg: Image = _
  var exclamationMarkImg: Image = _
  var saveImg: Image = _
  var editImg: Image = _
  var loadTheoremsImg: Image = _
  var reloadAllImg: Image = _
  var writeImg: Image = _
  var closeImg: Image = _
  var undoImg: Image = _
  var nextImg: Image = _
  var previousImg: Image = _
  var messageImg: Image = _
  var heuristicsOnImg: Image = _
  var heuristicsOffImg: Image = _
  var proofTreeImg: Image = _
  var tabclosImg: Image = _
  var smallProofTreeImg: Image = _
  var highlightMarkedImg: Image = _
  var depGraphImg: Image = _
  var resizeImg: Image = _
  var replayallImg : Image = _
  var replayinvalidImg : Image = _
  /**
   * The lemma-list dots are kept as ImageIcon objects, ready for Swing components, at fixed sizes
   * set in init_Images.
   */
  var lemmalistRedDot: ImageIcon = _
  var lemmalistGreenDot: ImageIcon = _
  var lemmalistBlueDot : ImageIcon = _

  def computeScaledImage(img : BufferedImage, w: Int, h: Int, name : String) : BufferedImage = {
    // Rescales img to exactly w × h pixels; the name is used only in error messages.
    val w0 = img.getWidth(null)
    val h0 = img.getHeight(null)
    // A zero source dimension would make a scale factor infinite, so it is rejected with a
    // Fileerror that names the missing side, e.g. "Image x.png has zero height".
    if (h0 == 0 || w0 == 0) {
      val wh = if (h0 == 0) {
        if (w0 == 0) "width and height" else "height"
      } else "width"
      throw new Fileerror(List("Image "+name+" has zero "+wh))
    }

    // The scale factors are target size over source size, e.g. a 48-pixel source scaled to 10
    // gives 10 / 48 ≈ 0.208.
    val scaleX: Float = w.toFloat / w0.toFloat
    val scaleY: Float = h.toFloat / h0.toFloat
    // A factor below 0.01, meaning a shrink of more than 100 times, is rejected with a Fileerror.
    // A target of 0 pixels therefore always fails, because its factor is 0.
    if (scaleX < 0.01 || scaleY < 0.01) {
      val (scale, wh) =
        (if (scaleX < 0.01) (scaleX, "width") else (scaleY, "height"))
      throw new Fileerror(List("scaling factor " + scale + " for " + wh +
        " seems too small"))
    }
    val scaleTransform = new AffineTransform()
    scaleTransform.setToScale(scaleX, scaleY)
    val scaleTransformN = new AffineTransform(scaleX, 0, 0, scaleY, 0, 0)

    // Bilinear interpolation gives smoother results than nearest-neighbour when icons are enlarged
    // by the icon scale.
    val scaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR )

    // Passing null as the destination makes the operation allocate a new image, so the source
    // image is left unchanged.
    return scaleOp.filter(img, null)
  }

  def init_Images() : Unit = {
    // Runs last in initStatic, after initstatic_setScale, so every size below is multiplied by the
    // kivrc icon scale. For example, 24 × 24 becomes 36 × 36 at a scale of 1.5.
    logoimg = loadImage("logo_unproved.gif", 454, 453)
    iconimg = loadImage("kivicon.gif", 48, 48)
    errorimg = loadImage("programmer.gif", 289, 157)
    stopimg = loadImage("stop.png", 24, 24)
    provedimg = loadImage("logo_proved.gif", 454, 453)
    zoomimg = loadImage("zoom.gif", 14, 14)
    exclamationMarkImg = loadImage("ausrufezeichen.gif", 100, 120)
    saveImg = loadImage("media-floppy.png", 22, 22)
    editImg = loadImage("accessories-text-editor.png", 22, 22)
    loadTheoremsImg = loadImage("load.png", 24, 24)
    reloadAllImg = loadImage("reload.png", 24, 24)
    writeImg = loadImage("writefile.png", 22, 22)
    closeImg = loadImage("system-log-out.png", 22, 22)
    undoImg = loadImage("edit-undo.png", 22, 22)
    nextImg = loadImage("go-next.png", 22, 22)
    previousImg = loadImage("go-previous.png", 22, 22)
    messageImg = loadImage("internet-mail.png", 22, 22)
    heuristicsOnImg = loadImage("heuristics-on.png", 22, 22)
    heuristicsOffImg = loadImage("heuristics-off.png", 22, 22)
    proofTreeImg = loadImage("prooftree.png", 22, 22)
    tabclosImg = loadImage("close.png", 16, 16)
    smallProofTreeImg = loadImage("smallprooftree.png", 12, 12)
    highlightMarkedImg = loadImage("highlightmarked.png", 22, 22)
    depGraphImg = loadImage("depgraph.png", 22, 22)
    resizeImg = loadImage("resize.png", 22, 22)
    replayallImg = loadImage("replayall.png", 22, 22)
    replayinvalidImg = loadImage("replayinvalid.png", 22, 22)
    // The dots are loaded and then forced to fixed pixel sizes of 10 × 10 or 13 × 13, so their
    // final size does not depend on Scaling.iconscale. The green dot is first scaled by iconscale
    // from 32 × 32 and then scaled again to 10 × 10.
    lemmalistRedDot = new ImageIcon(computeScaledImage(loadImage("reddot.png", -1, -1), 10, 10, "reddot.png"))
    lemmalistGreenDot = new ImageIcon(computeScaledImage(loadImage("greendot.png", 32, 32), 10, 10, "reddot.png"))
    lemmalistBlueDot = new ImageIcon(computeScaledImage(loadImage("bluedot.png", -1,-1), 13, 13, "bluedot.png"))
  }
}
