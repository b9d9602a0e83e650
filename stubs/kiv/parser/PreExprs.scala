// Stand-in for the prover's parsed syntax (kiv.parser), which no registry serves: the classes and
// members that the language server reads, written from its callers. See README.md, "The kiv stand-in".
package kiv.parser

import scala.reflect.ClassTag
import kiv.expr.{Type, Xov}

/** A place in a document: 0-based line and column, and the length in characters. */
case class Location(line: Int, column: Int, length: Int)
trait SourceLocation { def location: Option[Location] }
case class StringAndLocation(str: String, loc: Location)

/** Base of expressions, programs and their applications. */
trait PrePExpr {
  def getAllPreAnnotations: List[PreAnnotated] = PrePExpr.collect[PreAnnotated](this)
}
object PrePExpr {
  /** Every T in x and the parts it is built of, outermost first. */
  def collect[T: ClassTag](x: Any): List[T] = (x match { case t: T => List(t) case _ => Nil }) ++
    (x match { case p: Product => p.productIterator.toList.flatMap(collect[T]) case _ => Nil })
}
case class PrePAp(pfct: PrePExpr, ptermlist: List[PrePExpr]) extends PrePExpr

/** Only variables carry a type here; every other expression has the unknown type `?`. */
trait PreExpr extends PrePExpr {
  def typ: Type = Type("?")
  def getFreePreXovs: List[PreXov] = PrePExpr.collect[PreXov](this)
}
trait PreAnyXov { def xovsym: Symbol }
case class PreXov(xov: Xov, location: Option[Location]) extends PreExpr with PreAnyXov with SourceLocation {
  override def typ: Type = xov.typ
  def xovsym: Symbol = Symbol(xov.xovstring)
}
case class PrePolyXov(polyxovsym: Symbol, override val typ: Type, location: Option[Location]) extends PreExpr with PreAnyXov with SourceLocation {
  def xovsym: Symbol = polyxovsym
}
case class PreOp(location: Option[Location], op: String) extends PreExpr
case class PreAp(location: Option[Location], fct: PreExpr, termlist: List[PreExpr]) extends PreExpr
case class PreVl1(location: Option[Location], vars: List[PreExpr])
case class PreLambda(location: Option[Location], vl: PreVl1, fma: PreExpr) extends PreExpr
case class PreAll(location: Option[Location], vl: PreVl1, triggers: List[PreExpr], fma: PreExpr) extends PreExpr
case class PreEx(location: Option[Location], vl: PreVl1, triggers: List[PreExpr], fma: PreExpr) extends PreExpr
case class PreNumint(location: Option[Location], value: BigInt) extends PreExpr
case class PreNumstring(location: Option[Location], value: String) extends PreExpr
case class PreNumexpr(location: Option[Location], expr: PreExpr) extends PreExpr
case class PreTupSel(tuple: PreExpr, index: Int) extends PreExpr
case class PreTupUpd(tuple: PreExpr, index: Int, value: PreExpr) extends PreExpr
/** A formula that holds a program: after every run of prog, fma holds. */
case class PreBox(prog: PreProg, fma: PreExpr) extends PreExpr

trait PreTheorem {
  def theoremname: StringAndLocation
  def getAllPreExprs: List[PreExpr]
}
case class PreFl1(location: Option[Location], fmas: List[PreExpr])
case class PreSeq(location: Option[Location], ant: PreFl1, suc: PreFl1) {
  /** The resolved sequent. */
  val resseq: Any = kiv.proof.Seq(ant.fmas, suc.fmas)
}
case class PreSeqTheorem(theoremname: StringAndLocation, comment: String, preSeq: PreSeq, _preusedfors: List[StringAndLocation],
                         proofs: List[String], keywords: List[String], sigdefs: List[String], location: Option[Location]) extends PreTheorem {
  def getAllPreExprs: List[PreExpr] = preSeq.ant.fmas ++ preSeq.suc.fmas
}

trait PreProg extends PrePExpr
case class PreSkip() extends PreProg
case class PreAbort() extends PreProg
case class PrePblocked() extends PreProg
case class PreAwait(cond: PreExpr) extends PreProg
case class PreParasgmv(name: String) extends PreProg
case class PreProgmv(name: String) extends PreProg
case class PreParasg1(vari: PreExpr, term: PreExpr) extends PreProg
case class PreParasg3(assignments: List[PreParasg1]) extends PreProg
case class PreCall(proc: String, args: List[PreExpr]) extends PreProg
case class PrePrecall(proc: String, args: List[PreExpr]) extends PreProg
case class PreBcall(proc: String, args: List[PreExpr]) extends PreProg
case class PreExprprog(expr: PreExpr) extends PreProg
case class PreThrow(exception: PreExpr) extends PreProg
case class PrePatVl1(patvarlist1: List[PreExpr])
case class PreAnyChoose(patchoosevl: PrePatVl1, cond: PreExpr, prog: PreProg, prog2: Option[PreProg]) extends PreProg
trait PreVdecl
case class PreVardecl(patvar: PreExpr, term: PreExpr) extends PreVdecl
case class PreRvardecl(patvar: PreExpr) extends PreVdecl
case class PrePatVdl1(patvdecllist1: List[PreVdecl])
case class PreAnyLet(patvdl: PrePatVdl1, prog: PreProg) extends PreProg
case class PreMatchCase(matchPat: PreExpr, prog: PreProg)
case class PreMatchProg(expr: PreExpr, matchcases: List[PreMatchCase]) extends PreProg
case class PreLabeled(label: StringAndLocation, optProg: Option[PreProg]) extends PreProg
case class PrePstar(prog: PreProg) extends PreProg
case class PreWhen(cond: PreExpr, prog: PreProg) extends PreProg
case class PreAtomic(cond: PreExpr, prog: PreProg) extends PreProg
case class BinaryPreProg(prog1: PreProg, prog2: PreProg) extends PreProg
case class PreIntPar(prog1: PreProg, prog2: PreProg) extends PreProg
case class PreAnyIf(cond: PreExpr, prog1: PreProg, prog2: Option[PreProg]) extends PreProg
case class PreAnyWhile(cond: PreExpr, prog: PreProg) extends PreProg
case class PreLoop(prog: PreProg, times: PreExpr) extends PreProg
case class PreForall(vl: PreVl1, cond: PreExpr, prog: PreProg) extends PreProg
case class PreReturnProg() extends PreProg
case class PreReturnAsg(term: PreExpr) extends PreProg
trait PreEhl
case class PreEhlmv(name: String) extends PreEhl
case class PreHandler(exception: String, prog: PreProg)
case class PreEhl1(handlers: List[PreHandler]) extends PreEhl
case class PreTryCatch(prog: PreProg, ehl: PreEhl) extends PreProg

case class PreAssertions(assertionlist: List[PreAssertion], alltokenlocations: List[Location])
case class PreAnnotated(optlabel: Option[StringAndLocation], assertions: PreAssertions, optProg: Option[PreProg]) extends PreProg

trait PreAssertionScope
case class PreSpecScope(specs: List[StringAndLocation]) extends PreAssertionScope
case class PreProofScope(proofs: List[StringAndLocation]) extends PreAssertionScope
/** Defined for global application. */
case object PreGlobalScope extends PreAssertionScope
trait PreAssertion {
  def _scope: PreAssertionScope
  def scope: PreAssertionScope = _scope
}
case class PreApplyContractassert(lemmanameLoc: StringAndLocation, _scope: PreAssertionScope, specnameLoc: Option[StringAndLocation],
                                  instnameLoc: Option[StringAndLocation], followupAssert: Option[PreAssertion]) extends PreAssertion
case class PreCallassert(_scope: PreAssertionScope) extends PreAssertion
case class PreSkipCallassert(_scope: PreAssertionScope) extends PreAssertion
case class PreWfassert(_scope: PreAssertionScope) extends PreAssertion
case class PreStructassert(_scope: PreAssertionScope) extends PreAssertion
case class PreInvassert(_scope: PreAssertionScope) extends PreAssertion
case class PreCutassert(_scope: PreAssertionScope) extends PreAssertion

trait PreDeclaration
case class PreProcdecl(preprog: PreProg)
case class PreASMDeclaration(preprog: PreProg) extends PreDeclaration
case class PreAutomatonDeclaration(preprog: PreProg) extends PreDeclaration
case class PreRegularDeclaration(preprocdecl: PreProcdecl) extends PreDeclaration
case class PreExtDeclaration(preprocdecl: PreProcdecl) extends PreDeclaration
