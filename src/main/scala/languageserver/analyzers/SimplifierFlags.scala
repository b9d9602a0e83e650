/*
 * Checks each usage tag on a sequent theorem and warns when the sequent fails the suitability test
 * that tag requires. The cut, elimination, forward and simplifier tests belong to the sequent
 * itself. Each failing tag yields a warning placed at that tag's source location.
 */
package languageserver.analyzers

import kiv.parser.{PreSeq, PreSeqTheorem, PreTheorem, StringAndLocation}
import kiv.proof.Seq
import kiv.spec.Spec
import languageserver.analyzers.Analyzer.Warning

/** Analyzer for simplifier flags of theorem declarations */
object SimplifierFlags extends Analyzer {

  /** Check for invalid (local) simplifier, (local) forward, (local) cut and (local) elimination theorems. */
  override def checkTheorem(axiom: PreTheorem, spec: Spec): List[Warning] = {

    // Only sequent theorems are examined. Every other theorem kind yields an empty list.
    axiom match {
      case p: PreSeqTheorem =>

        // If the parsed sequent's result is not a plain Seq, the method returns Nil before looking
        // at any tag.
        val theoremPreseq = p.preSeq
        val preusedfors = p._preusedfors

        /** The preseq has to look like a sequent, otherwise, we have no chance */
        val theoremseq = extractSeqFromPreseq(theoremPreseq) match {case Some(x) => x case _ => return Nil}

        // The simplifier test runs once before the loop and is shared by the "s" and "ls" tags.
        val (good_as_simp, good_as_rewrite, good_as_weak, illegalvars) = theoremseq.good_as_simp_rule()

        // Each tag maps to at most one warning. Unrecognised tags are ignored.
        preusedfors.flatMap((strloc: StringAndLocation) => strloc.str match {
          // The local variant of each tag uses exactly the same check as its global counterpart.
          case "c" => if (!theoremseq.good_as_cut_rule()) Some(Warning(strloc.loc, "sequent is not a valid (local) cut rule")) else None
          case "lc" => if (!theoremseq.good_as_cut_rule()) Some(Warning(strloc.loc, "sequent is not a valid (local) cut rule")) else None
          case "e" => if (!theoremseq.good_as_elim_rule()) Some(Warning(strloc.loc, "sequent is not a valid (local) elimination rule")) else None
          case "le" => if (!theoremseq.good_as_elim_rule()) Some(Warning(strloc.loc, "sequent is not a valid (local) elimination rule")) else None
          case "f" => if (!theoremseq.good_as_forward_rule()) Some(Warning(strloc.loc, "sequent is not a valid (local) forward rule")) else None
          case "lf" => if (!theoremseq.good_as_forward_rule()) Some(Warning(strloc.loc, "sequent is not a valid (local) forward rule")) else None
          case "s" =>
            // A sequent counts as a valid simplifier rule if any one of the three flags holds. The
            // illegal variables are added to the message only when that list is non-empty.
            if (!(good_as_simp || good_as_rewrite || good_as_weak))
              Some(Warning(strloc.loc, "sequent is not a valid (local) simplifier rule " +
                (if (!illegalvars.isEmpty) "because of illegal vars " + illegalvars else "")))
            else
              None
          case "ls" =>
            if (!(good_as_simp || good_as_rewrite || good_as_weak))
              Some(Warning(strloc.loc, "sequent is not a valid (local) simplifier rule " +
                (if (!illegalvars.isEmpty) "because of illegal vars " + illegalvars else "")))
            else
              None
          case _ => None
        })

      case _ => Nil
    }
  }

  /** Extract the sequent of a parsed sequent, if it is a plain sequent */
  private def extractSeqFromPreseq(preseq: PreSeq): Option[Seq] = preseq.resseq match {case s:Seq => Some(s) case _ => None}
}
