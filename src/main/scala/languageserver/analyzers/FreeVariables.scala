/*
 * Warns about variables on the right side of a theorem's equation or equivalence that nothing on
 * the left binds. A theorem is checked only if it is a sequent with exactly one succedent. That
 * succedent may be an implication whose conclusion is an equation or equivalence, and both sides
 * must pass a structural filter. Variables from the left side, the implication's premise and the
 * antecedent become the bound set. The right side is then walked, and binders met on the way
 * extend that set.
 */
package languageserver.analyzers

import kiv.expr.Xov
import kiv.parser._
import kiv.signature.GlobalSig
import kiv.printer.Prettyprint
import kiv.spec.Spec

object FreeVariables extends Analyzer {

  /**
   * Only variables, operators, tuple selection and update, numerals, and lambdas, quantifiers and
   * applications built from these pass. Any other form on either side skips the whole theorem.
   */
  private def isPL(e: PreExpr): Boolean = e match {
    case  _: PreXov
          | _: PrePolyXov
          | _: PreOp
          | _: PreTupSel
          | _: PreTupUpd
          | _: PreNumint
          | _: PreNumstring
          | _: PreNumexpr
          => true
    case PreLambda(_, _, fma) => isPL(fma)
    case PreAll(_, _, _, fma) => isPL(fma)
    case PreEx(_, _, _, fma) => isPL(fma)
    case PreAp(_, fct, termlist) =>
      isPL(fct) && termlist.forall(isPL)
    case _ => false
  }

  /* Warns about variables on the right-hand side of an equivalence or equation
   * that are bound neither by the left-hand side, the precondition nor the antecedent.
   */
  override def checkTheorem(axiom: PreTheorem, spec: Spec): List[Analyzer.Warning] =
    axiom match {
      case PreSeqTheorem(_, _, PreSeq(_, PreFl1(_, ants), PreFl1(_, List(sucs))), _, _, _, _, _) =>
        splitEquivalence(sucs) match {
          case Some((pres, lhs, rhs)) if isPL(lhs) && isPL(rhs) =>
            // The bound set takes every variable found on the left side, in the premise and in the
            // antecedent, including variables bound by quantifiers or lambdas there.
            val startvars = findStartVars(lhs :: pres ++ ants)
            createWarningsForFreeVariables(rhs, startvars)
          case _ => Nil
        }
      case _ => Nil
  }

  private def createWarningsForFreeVariables(rightSide: PreExpr, params: List[Xov]): List[Analyzer.Warning] = {
    val freeVars = matchFreeVariable(rightSide, params)

    for {
      // The pattern filters: free variables without a source location produce no warning.
      PreXov(xov, Some(location)) <- freeVars
    } yield Analyzer.Warning(location, s"variable ${Prettyprint.xpp(xov)} is not bound by left-hand side")
  }

  private def matchFreeVariable(preExpr: PreExpr, params: List[Xov]): List[PreXov] =
    preExpr match {
      case prexov: PreXov => getFreeVariable(prexov, params)
      case PreAp(_, fct, tlist) =>
        matchFreeVariable(fct, params) ++
        matchFreeVariable(tlist, params)
      // Variables bound by this lambda join the bound set for its body only, so a bound occurrence
      // inside is not reported.
      case PreLambda(_, PreVl1(_, vl), pexpr) =>
        matchFreeVariable(pexpr, params ++ findStartVars(vl))
      case PreAll(_, PreVl1(_, vl), _, pexpr) =>
        matchFreeVariable(pexpr, params ++ findStartVars(vl))
      case PreEx(_, PreVl1(_, vl), _, pexpr) =>
        matchFreeVariable(pexpr, params ++ findStartVars(vl))
      case PreNumexpr(_, expr) =>
        matchFreeVariable(expr, params)
      // Other forms, including tuple selections and updates and operators, are not searched, so
      // variables under them are never reported.
      case _ => Nil
    }

  private def matchFreeVariable(preExpressions: List[PreExpr], params: List[Xov]): List[PreXov] =
    preExpressions.flatMap(matchFreeVariable(_, params))

  private def getFreeVariable(prexov: PreXov, params: List[Xov]): List[PreXov] =
    // Every unbound occurrence is returned separately, so a variable used twice yields two
    // warnings.
    if (!params.contains(prexov.xov))
      List(prexov)
    else
      Nil

  private def findStartVars(preExpr: PreExpr): List[Xov] = preExpr match {
    case PreXov(xov, _) => List(xov)
    case _: PreOp => Nil
    case PreAp(_, fct, tlist) =>
      findStartVars(fct) ++ findStartVars(tlist)
    case PreLambda(_, PreVl1(_, vl), pexpr) =>
      findStartVars(vl) ++ findStartVars(pexpr)
    case PreAll(_, PreVl1(_, vl), _, pexpr) =>
      findStartVars(vl) ++ findStartVars(pexpr)
    case PreEx(_, PreVl1(_, vl), _, pexpr) =>
      findStartVars(vl) ++ findStartVars(pexpr)
    case PreNumexpr(_, e) =>
      findStartVars(e)
    case _ => Nil
  }

  private def findStartVars(listExpressions: List[PreExpr]): List[Xov] =
    listExpressions.flatMap(findStartVars)

  private def splitPrecondition(preExpr: PreExpr): (List[PreExpr], PreExpr) = preExpr match {
    // Only one implication level is split: for p(x) → f(x) = g(x, y) the premise is [p(x)] and the
    // body is f(x) = g(x, y). With x bound from f(x), only y is reported.
    case PreAp(_, PreOp(_, GlobalSig.imp_rop), exprs) => (List(exprs(0)), exprs(1))
    case e => (Nil, e)
  }

  private def splitEquivalence(preExpr: PreExpr): Option[(List[PreExpr], PreExpr, PreExpr)] =
    splitPrecondition(preExpr) match {
      // Equivalences and equations are treated alike, with exprs(0) as the left side and exprs(1)
      // as the right side.
      case (precondition, PreAp(_, PreOp(_, GlobalSig.equiv_rop), exprs)) =>
        Some((precondition, exprs(0), exprs(1)))
      case (precondition, PreAp(_, PreOp(_, GlobalSig.eq_rop), exprs)) =>
        Some((precondition, exprs(0), exprs(1)))
      case _ => None
    }

}
