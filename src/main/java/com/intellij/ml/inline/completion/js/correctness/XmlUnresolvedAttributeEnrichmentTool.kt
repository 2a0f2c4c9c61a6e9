/*
 * Checks whether an attribute completed inside an XML or HTML tag would duplicate an existing
 * attribute or be unknown to the tag. It rebuilds the full attribute name from any attribute text
 * just before the offset plus the suggestion text before "=". Only the XmlAttribute with that name
 * is checked. Errors are critical and span the whole suggestion.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.openapi.util.TextRange
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.polySymbols.html.attributes.HtmlAttributeSymbolDescriptor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.endOffset
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.xml.XmlAttributeDescriptor
import com.intellij.xml.XmlBundle
import com.intellij.xml.analysis.XmlAnalysisBundle

object XmlUnresolvedAttributeEnrichmentTool : OnRangeElementsEnrichmentTool(EnrichmentTool.Aspect.RED_CODE_ANALYSIS) {
  override fun runForElement(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, element: PsiElement): List<CorrectnessError> {
    // Any other element in the range produces no errors.
    if (element !is XmlAttribute) return emptyList()
    val elementAtOffset = originalFile.findElementAt(suggestionOffset)
    // Finds the nearest preceding sibling of the token at the offset that is not whitespace, and
    // keeps it only if it is an attribute.
    val attributeAtOffset = PsiTreeUtil.skipSiblingsBackward(elementAtOffset, PsiWhiteSpace::class.java) as? XmlAttribute
    // With no "=", the whole suggestion counts as the name part; for ss="x" the part is ss.
    val attributeNameSuggestionPart = suggestion.substringBefore("=").ifBlank { return emptyList() } // no attribute name in the suggestion
    // An attribute ending exactly at the offset is being extended: cla before the offset plus ss
    // gives class.
    val attributeName = if (attributeAtOffset?.endOffset == suggestionOffset) attributeAtOffset.name + attributeNameSuggestionPart else attributeNameSuggestionPart

    if (element.name != attributeName) {
      // the element is not the attribute being completed
      return emptyList()
    }

    // The tag comes from the original file, as the parent of the token at the offset; without such
    // a tag nothing is reported.
    val tag = elementAtOffset?.parent as? XmlTag ?: return emptyList()
    // The tag is searched for an attribute that already has the rebuilt full name.
    val duplicateAttribute = tag.attributes.firstOrNull { it.name == attributeName }

    // check for duplication
    if (duplicateAttribute != null) {
      val message = XmlAnalysisBundle.message("xml.inspections.duplicate.attribute", duplicateAttribute.name)
      return listOf(getError(suggestion, message))
    }

    val attrDescriptor: XmlAttributeDescriptor? = tag.descriptor?.getAttributeDescriptor(attributeName, tag)
    // An attribute counts as known when its symbol descriptor has a PSI context or its descriptor
    // has a declaration.
    if (attrDescriptor is HtmlAttributeSymbolDescriptor && attrDescriptor.symbol.psiContext != null) return emptyList()
    if (attrDescriptor?.declaration != null) return emptyList()

    // Reached when no descriptor exists or it has neither of those.
    val message = XmlBundle.message("html.inspections.unknown.attribute")
    return listOf(getError(suggestion, message))
  }

  private fun getError(suggestion: String, message: String): CorrectnessError {
    // The range is relative to the suggestion, from its start to its end.
    val range = TextRange.create(0, suggestion.length)
    return CorrectnessError(range, Severity.CRITICAL, message)
  }
}
