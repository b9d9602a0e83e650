/*
 * Flags variables that a program binds again in a let or choose while the same variable is already
 * a formal parameter or is bound by an enclosing binder. checkDeclaration seeds the scope with the
 * declaration's formal parameters and walks the parsed program tree. matchOverwrittenVariable and
 * matchOverwrittenVariableProg call each other and carry a growing list of variables in scope.
 * Each clashing PreXov becomes a warning at its source location.
 */
package languageserver.analyzers

import kiv.expr.Xov
import kiv.parser
import kiv.parser.{BinaryPreProg, PreAnyChoose, PreAnyIf, PreAnyLet, PreAnyWhile, PreAnnotated, PreAtomic, PreAwait, PreBcall, PreCall, PreEhl1, PreEhlmv, PreExpr, PreExprprog, PreForall, PreIntPar, PreLabeled, PreLoop, PreMatchProg, PrePAp, PrePExpr, PrePblocked, PrePrecall, PrePstar, PreProg, PreProgmv, PreReturnAsg, PreReturnProg, PreSkip, PreThrow, PreTryCatch, PreVdecl, PreWhen, PreXov, PreAbort}
import kiv.prog.{Anydeclaration, GeneratedOperation, Opdeclaration0}
import kiv.printer.Prettyprint
import kiv.spec.Spec
import kiv.util.ScalaExtensions.ListExtensions
import languageserver.analyzers.Analyzer.Warning

object OverwrittenVariables extends Analyzer {

  /** Report variables bound by let or choose that rebind a parameter or an enclosing bound variable. */
  override def checkDeclaration(declaration: Anydeclaration, spec: Spec): List[Warning] = {
    declaration match {
      // Operations the system generated are skipped, so they never produce warnings.
      case g: Opdeclaration0 if g.decltype.isInstanceOf[GeneratedOperation] => Nil // do not analyze (system generated op)
      case d: Anydeclaration =>
        // The starting scope is every formal parameter of the procedure, which includes all
        // parameter kinds returned by allparams.
        val overwrittenVars = matchOverwrittenVariable(d.preprog, d.declprocdecl.fpl.allparams)
        // A clashing variable without a location produces no warning, because the Option is
        // flat-mapped away.
        overwrittenVars.flatMap(variable => variable.location.map(Warning(_, "Variable " + Prettyprint.xpp(variable.xov) + " should not be overwritten")))
    }
  }

  private def matchOverwrittenVariable(prePExpr: PrePExpr, params: List[Xov]): List[PreXov] = {
    prePExpr match {
      case pe: PreExpr => Nil
      case pp: PreProg => matchOverwrittenVariableProg(pp, params)
      // The function part and every argument are searched with the same scope. Because each result
      // is prepended to the accumulator, hits from later arguments appear first.
      case pa: PrePAp => (pa.pfct :: pa.ptermlist).foldLeft(Nil: List[PreXov])((res, pe) => matchOverwrittenVariable(pe, params) ++ res)
    }
  }

  private def matchOverwrittenVariableProg(preProg: PreProg, params: List[Xov]): List[PreXov] = {
    preProg match {
      // Leaf statements bind nothing. Assignments to a parameter are therefore never reported,
      // only rebinding is.
      case _: PreSkip | _: PreAbort | _: PrePblocked | _: PreAwait => Nil
      case _: parser.PreParasgmv => Nil
      case _: PreProgmv => Nil
      case parasg: parser.PreParasg3 => Nil
      case parasg: parser.PreParasg1 => Nil
      case prog: PreCall => Nil
      case prog: PrePrecall => Nil
      case prog: PreBcall => Nil
      case prog: PreExprprog => Nil
      case prog: PreThrow => Nil
      case pac: PreAnyChoose =>
        // The choose variables are checked against the current scope and then added to it for the
        // body and the optional else branch. For example, with params (x), "choose x, y" reports x
        // and searches the body with scope (x, x, y).
        filterList(params, pac.patchoosevl.patvarlist1) ++ matchOverwrittenVariable(pac.prog, params ++ filterXov(pac.patchoosevl.patvarlist1)) ++
        pac.prog2.map(matchOverwrittenVariable(_, params ++ filterXov(pac.patchoosevl.patvarlist1))).getOrElse(Nil)
      case pal: PreAnyLet =>
        // A let is handled like choose, except its declarations are first reduced to their pattern
        // variables.
        filterList(params, convertToPreExprList(pal.patvdl.patvdecllist1)) ++
        matchOverwrittenVariable(pal.prog, params ++ filterXov(convertToPreExprList(pal.patvdl.patvdecllist1)))
      // Free variables of a case pattern widen the scope for that case's body, but they are never
      // reported themselves.
      case pmp: PreMatchProg => pmp.matchcases.flatMap(pmc => matchOverwrittenVariable(pmc.prog, params ::: filterXov(pmc.matchPat.getFreePreXovs)))
      case pa: PreAnnotated => pa.optProg.map(prog => matchOverwrittenVariable(prog, params)).getOrElse(Nil)
      case pl: PreLabeled => pl.optProg.map(prog => matchOverwrittenVariable(prog, params)).getOrElse(Nil)
      case prog: PrePstar => matchOverwrittenVariable(prog.prog, params)
      case prog: PreWhen => matchOverwrittenVariable(prog.prog, params)
      case prog: PreAtomic => matchOverwrittenVariable(prog.prog, params)
      // Sequential, parallel, branching and looping constructs bind nothing, so every sub-program
      // is searched with an unchanged scope.
      case bpp: BinaryPreProg => matchOverwrittenVariable(bpp.prog1, params) ++ matchOverwrittenVariable(bpp.prog2, params)
      case pip: PreIntPar => matchOverwrittenVariable(pip.prog1, params) ++ matchOverwrittenVariable(pip.prog2, params)
      case pai: PreAnyIf => matchOverwrittenVariable(pai.prog1, params) ++ pai.prog2.map(prog => matchOverwrittenVariable(prog, params)).getOrElse(Nil)
      case paw: PreAnyWhile => matchOverwrittenVariable(paw.prog, params)
      case pl: PreLoop => matchOverwrittenVariable(pl.prog, params)
      case pf: PreForall => matchOverwrittenVariable(pf.prog, params)
      case rp: PreReturnProg => Nil
      case ra: PreReturnAsg => Nil
      // The try body and every handler body share the outer scope. The PreEhlmv form has no
      // handler programs to search.
      case trycatch: PreTryCatch =>
        matchOverwrittenVariable(trycatch.prog, params) ++
        (trycatch.ehl match {
          case pm: PreEhlmv => Nil
          case p: PreEhl1 => p.handlers.flatMap(handler => matchOverwrittenVariable(handler.prog, params))
        })
    }
  }

  /**
   * Only plain PreXov patterns are kept, and other pattern shapes are dropped. A variable is
   * reported once for each time it appears in the pattern list.
   */
  private def filterList(params: List[Xov], patvarlist: List[PreExpr]): List[PreXov] = patvarlist.filterType[PreXov].filter(prexov => params.contains(prexov.xov))

  /**
   * Both declaration kinds reduce to their pattern variable, so let checks them the same way as
   * choose.
   */
  private def convertToPreExprList(list: List[PreVdecl]): List[PreExpr] = list.map({
    case pvd: parser.PreVardecl => pvd.patvar
    case prvd: parser.PreRvardecl => prvd.patvar
  })

  /**
   * Collects the variables of plain PreXov patterns, which are then appended to the scope.
   */
  private def filterXov(patvarlist: List[PreExpr]): List[Xov] = patvarlist.filterType[PreXov].map(_.xov)

}
