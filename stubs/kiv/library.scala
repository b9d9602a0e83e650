// Stand-in for the prover's own library (kiv.*), which no registry serves: only the members that
// the language server calls, written from its callers. See README.md, "The kiv stand-in".

package kiv.expr {
  /** A type, known by its name; `?` where none is declared. */
  case class Type(name: String)

  /** A variable; two are equal when name and type are. */
  case class Xov(xovstring: String, typ: Type)
}

package kiv.signature {
  /** Operators that the analyzers compare PreOp's op with. */
  object GlobalSig {
    val imp_rop = "->"
    val equiv_rop = "<->"
    val eq_rop = "="
  }
}

package kiv.printer {
  import kiv.expr.{Type, Xov}

  object Prettyprint {
    /** Prints a variable or a type by name, a list of them separated by commas. */
    def xpp(x: Any): String = x match {
      case Xov(name, _) => name
      case Type(name)   => name
      case l: List[_]   => l.map(xpp).mkString(", ")
    }

    /** Puts the arguments in for the `~A` placeholders, in order. */
    def xformat(format: String, args: Any*): String =
      args.foldLeft(format)((text, arg) => text.replaceFirst("~A", java.util.regex.Matcher.quoteReplacement(arg.toString)))
  }
}

package kiv.util {
  import scala.reflect.ClassTag

  object ScalaExtensions {
    implicit class ListExtensions[A](list: List[A]) {
      /** The elements of type T. */
      def filterType[T: ClassTag]: List[T] = list.collect { case t: T => t }
    }
  }
}

package kiv.prog {
  import kiv.expr.Xov
  import kiv.parser.PreProg

  case class Fpl(allparams: List[Xov])
  case class Procdecl(fpl: Fpl)
  class Anydeclaration(val declname: String, val declprocdecl: Procdecl, val preprog: PreProg)
  class Opdeclaration0(declname: String, declprocdecl: Procdecl, preprog: PreProg, val decltype: Any) extends Anydeclaration(declname, declprocdecl, preprog)
  class GeneratedOperation
}

package kiv.spec {
  import kiv.expr.Xov
  import kiv.parser.PreTheorem
  import kiv.prog.Anydeclaration

  /** A document's specification: its theorems, declarations and declared variables. */
  case class Spec(theorems: List[PreTheorem], declarations: List[Anydeclaration], variables: List[Xov])

  object InstallSkels {
    val config_project_skel: String = ";; project configuration\n(options)\n"
  }
}

package kiv.proof {
  import kiv.expr.Xov
  import kiv.parser.{PreAp, PreExpr, PreOp, PreXov}
  import kiv.parser.PrePExpr.collect
  import kiv.printer.Prettyprint
  import kiv.signature.GlobalSig

  /** A resolved sequent: antecedent and succedent formulas. Its variables are all that occur in it. */
  case class Seq(ant: List[PreExpr], suc: List[PreExpr]) {
    private def vars(fmas: List[PreExpr]): List[Xov] = collect[PreXov](fmas).map(_.xov)

    /** Antecedent not empty, one succedent formula, all its variables in the antecedent. */
    def good_as_forward_rule(): Boolean = ant.nonEmpty && suc.length == 1 && vars(suc).forall(vars(ant).contains)

    /** Antecedent not empty. */
    def good_as_cut_rule(): Boolean = ant.nonEmpty

    /** One antecedent and one succedent formula. */
    def good_as_elim_rule(): Boolean = ant.length == 1 && suc.length == 1

    /**
     * (simp, rewrite, weak, illegal variables). For one succedent formula, an outer `->` precondition
     * is split off. Rewrite: the rest is `=` or `<->` whose left side is no variable, and every variable
     * of right side, precondition and antecedent occurs in the left side; those that don't are the
     * illegal variables. Simp: the rest is neither, and every variable of precondition and antecedent
     * occurs in it. Weak: the succedent is empty and the antecedent holds one formula.
     */
    def good_as_simp_rule(): (Boolean, Boolean, Boolean, String) = {
      val weak = suc.isEmpty && ant.length == 1
      suc match {
        case List(fma) =>
          val (pre, rest) = fma match {
            case PreAp(_, PreOp(_, GlobalSig.imp_rop), List(p, r)) => (List(p), r)
            case f => (Nil, f)
          }
          rest match {
            case PreAp(_, PreOp(_, GlobalSig.eq_rop | GlobalSig.equiv_rop), List(lhs, rhs)) =>
              val illegal = vars(rhs :: pre ++ ant).distinct.filterNot(vars(List(lhs)).contains)
              (false, !lhs.isInstanceOf[PreXov] && illegal.isEmpty, weak, Prettyprint.xpp(illegal))
            case _ => (vars(pre ++ ant).forall(vars(List(rest)).contains), false, weak, "")
          }
        case _ => (false, false, weak, "")
      }
    }
  }
}

package kiv.fileio {
  case class Directory(path: String)

  object GlobalFileDirNames {
    val config_file_name = "config"
  }
}

package kiv.gui {
  import java.nio.file.{Files, Paths}

  object file {
    /** Writes the text to the file, replacing what was there. */
    def overwrite_til_ok(text: String, path: String): Unit = Files.write(Paths.get(path), text.getBytes("UTF-8"))
  }
}

package kiv.project {
  import java.io.File
  import kiv.fileio.Directory
  import kiv.gui.file

  /** A project's development graph; units are not modelled, so a new one is empty. */
  case class Devgraph(name: String, projectpath: String) {
    def setProjectpath(path: String): Devgraph = copy(projectpath = path)

    /** Writes the graph as a small text file into the directory. */
    def save_devgraph_dir_til_ok(dir: Directory): Unit =
      file.overwrite_til_ok(s"(devgraph $name\n  (units))\n", new File(dir.path, "devgraph").getPath)
  }

  object Devgraph {
    def default_devgraph(name: String): Devgraph = Devgraph(name, "")
  }
}
