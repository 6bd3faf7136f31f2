// Stand-in for the IDE platform API (com.intellij.ui.components): the check box.
package com.intellij.ui.components

import javax.swing.JCheckBox

class JBCheckBox(text: String) : JCheckBox(text)
