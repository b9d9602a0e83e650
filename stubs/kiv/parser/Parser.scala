// Stand-in for the prover's parser: it reads a document in a small s-expression form of its own
// (README.md, "Document form") into the stand-in's classes.
package kiv.parser

import kiv.expr.{Type, Xov}
import kiv.prog.{Anydeclaration, Fpl, Procdecl}
import kiv.signature.GlobalSig
import kiv.spec.Spec

/** Reading failed; the location is None at the end of the document. */
case class ParseException(message: String, location: Option[Location]) extends Exception(message)

/** A document's Spec, every variable occurrence read and its declarations as parsed. */
case class ParsedDocument(spec: Spec, prexovs: List[PreXov], predeclarations: List[PreDeclaration])

object Parser {

  private sealed trait Sexp { def loc: Location }
  private case class Word(str: String, loc: Location) extends Sexp
  private case class Lst(items: List[Sexp], loc: Location) extends Sexp

  private def fail(message: String, at: Sexp) = throw ParseException(message, Some(at.loc))

  private def read(text: String): List[Sexp] = {
    var rest = text.split("\n", -1).toList.zipWithIndex.flatMap { case (line, l) =>
      """[()]|[^\s()]+""".r.findAllMatchIn(line).map(m => Word(m.matched, Location(l, m.start, m.matched.length)))
    }
    def next(): Sexp = rest match {
      case Nil => throw ParseException("unexpected end of document: missing )", None)
      case (w @ Word(")", _)) :: _ => fail("unbalanced parenthesis", w)
      case Word("(", loc) :: tail =>
        rest = tail
        var items = List[Sexp]()
        while (!rest.headOption.exists(_.str == ")")) items ::= next()
        rest = rest.tail
        Lst(items.reverse, loc)
      case w :: tail => rest = tail; w
    }
    var forms = List[Sexp]()
    while (rest.nonEmpty) forms ::= next()
    forms.reverse
  }

  private val progWords = Set("skip", "abort", ":=", "seq", "if", "while", "let", "choose", "annotate")

  private val assertionKinds = Map[String, PreAssertionScope => PreAssertion]("call" -> PreCallassert, "skipcall" -> PreSkipCallassert,
    "wf" -> PreWfassert, "struct" -> PreStructassert, "inv" -> PreInvassert, "cut" -> PreCutassert)

  private def name(s: Sexp): StringAndLocation = s match {
    case Word(str, loc) => StringAndLocation(str, loc)
    case _ => fail("a name expected", s)
  }

  private def words(s: Sexp): List[Location] = s match {
    case Word(_, loc) => List(loc)
    case Lst(items, _) => items.flatMap(words)
  }

  private def scope(s: Sexp): PreAssertionScope = s match {
    case Word("global", _) => PreGlobalScope
    case Lst(Word("specs", _) :: specs, _) => PreSpecScope(specs.map(name))
    case Lst(Word("proofs", _) :: proofs, _) => PreProofScope(proofs.map(name))
    case _ => fail("unknown scope", s)
  }

  private def assertion(s: Sexp): PreAssertion = s match {
    case Lst(Word("contract", _) :: lemma :: sc :: options, _) =>
      def option(key: String) = options.collectFirst { case Lst(List(Word(`key`, _), value), _) => value }
      options.foreach { case Lst(List(Word("spec" | "instance" | "followup", _), _), _) => case o => fail("unknown contract part", o) }
      PreApplyContractassert(name(lemma), scope(sc), option("spec").map(name), option("instance").map(name), option("followup").map(assertion))
    case Lst(List(Word(kind, _), sc), _) if assertionKinds.contains(kind) => assertionKinds(kind)(scope(sc))
    case _ => fail("unknown assertion", s)
  }

  def parse(text: String): ParsedDocument = {
    val forms = read(text)
    var prexovs = List[PreXov]()
    val variables = forms.collect { case Lst(Word("variables", _) :: decls, _) => decls }.flatten.map {
      case Lst(List(Word(name, _), Word(typ, _)), _) => Xov(name, Type(typ))
      case d => fail("a variable declaration is (NAME TYPE)", d)
    }

    def xov(s: Sexp): PreXov = s match {
      case Word(name, loc) =>
        val prexov = PreXov(Xov(name, variables.find(_.xovstring == name).map(_.typ).getOrElse(Type("?"))), Some(loc))
        prexovs ::= prexov
        prexov
      case _ => fail("a variable expected", s)
    }

    def expr(s: Sexp): PreExpr = s match {
      case Word(n, loc) if n.forall(_.isDigit) => PreNumint(Some(loc), BigInt(n))
      case w: Word => xov(w)
      case Lst(List(Word(binder @ ("all" | "ex" | "lambda"), _), Lst(vars, vloc), e), loc) =>
        val vl = PreVl1(Some(vloc), vars.map(xov))
        binder match {
          case "all" => PreAll(Some(loc), vl, Nil, expr(e))
          case "ex" => PreEx(Some(loc), vl, Nil, expr(e))
          case _ => PreLambda(Some(loc), vl, expr(e))
        }
      case Lst(List(Word("box", _), p, e), _) => PreBox(prog(p), expr(e))
      case Lst(Word("all" | "ex" | "lambda" | "box", _) :: _, _) => fail("wrong number of parts", s)
      case Lst(Word(f, floc) :: args, loc) =>
        if (List(GlobalSig.eq_rop, GlobalSig.equiv_rop, GlobalSig.imp_rop).contains(f) && args.length != 2) fail("wrong number of parts", s)
        if (args.isEmpty) PreOp(Some(floc), f) else PreAp(Some(loc), PreOp(Some(floc), f), args.map(expr))
      case _ => fail("unknown expression", s)
    }

    def prog(s: Sexp): PreProg = s match {
      case Lst(List(Word("skip", _)), _) => PreSkip()
      case Lst(List(Word("abort", _)), _) => PreAbort()
      case Lst(List(Word(":=", _), x, e), _) => PreParasg1(xov(x), expr(e))
      case Lst(List(Word("seq", _), p, q), _) => BinaryPreProg(prog(p), prog(q))
      case Lst(Word("if", _) :: e :: p :: q, _) if q.length <= 1 => PreAnyIf(expr(e), prog(p), q.headOption.map(prog))
      case Lst(List(Word("while", _), e, p), _) => PreAnyWhile(expr(e), prog(p))
      case Lst(List(Word("let", _), Lst(decls, _), p), _) =>
        PreAnyLet(PrePatVdl1(decls.map {
          case Lst(List(x, e), _) => PreVardecl(xov(x), expr(e))
          case d => fail("a let declaration is (VARIABLE EXPRESSION)", d)
        }), prog(p))
      case Lst(Word("choose", _) :: Lst(vars, _) :: e :: p :: q, _) if q.length <= 1 =>
        PreAnyChoose(PrePatVl1(vars.map(xov)), expr(e), prog(p), q.headOption.map(prog))
      case Lst(Word("annotate", _) :: parts, _) =>
        val (label, rest) = parts match {
          case (w: Word) :: tail => (Some(name(w)), tail)
          case _ => (None, parts)
        }
        rest match {
          case (assertions @ Lst(list, _)) :: p if p.length <= 1 =>
            PreAnnotated(label, PreAssertions(list.map(assertion), words(assertions)), p.headOption.map(prog))
          case _ => fail("wrong number of parts", s)
        }
      case Lst(Word(w, _) :: _, _) if progWords(w) => fail("wrong number of parts", s)
      case _ => fail("unknown program", s)
    }

    val parsed = forms.map {
      case Lst(Word("variables", _) :: _, _) => None
      case Lst(Word("theorem", _) :: (theoremname: Word) :: Lst(ant, _) :: Lst(suc, _) :: usedfor, loc) if usedfor.length <= 1 =>
        val flags = usedfor.flatMap {
          case Lst(Word("usedfor", _) :: flags, _) => flags.map(name)
          case u => fail("(usedfor FLAG...) expected", u)
        }
        val preSeq = PreSeq(Some(loc), PreFl1(None, ant.map(expr)), PreFl1(None, suc.map(expr)))
        Some(Left(PreSeqTheorem(name(theoremname), "", preSeq, flags, Nil, Nil, Nil, Some(loc))))
      case Lst(List(Word("procedure", _), Word(name, _), Lst(params, _), Lst(outparams, _), p), _) =>
        val fpl = Fpl((params ++ outparams).map(xov(_).xov))
        val preprog = prog(p)
        Some(Right((new Anydeclaration(name, Procdecl(fpl), preprog), PreRegularDeclaration(PreProcdecl(preprog)))))
      case f @ Lst(Word("theorem" | "procedure", _) :: _, _) => fail("wrong number of parts", f)
      case f => fail("unknown form", f)
    }.flatten
    val (declarations, predeclarations) = parsed.collect { case Right(d) => d }.unzip
    ParsedDocument(Spec(parsed.collect { case Left(t) => t }, declarations, variables), prexovs.reverse, predeclarations)
  }

}
