// Stand-in for the IDE platform API (com.intellij.ui.table): the IDE's table is a plain Swing table.
package com.intellij.ui.table

import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model)
