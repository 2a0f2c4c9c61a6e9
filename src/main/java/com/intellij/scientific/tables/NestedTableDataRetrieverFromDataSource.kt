/*
 * Keeps a stack of viewer states (a base table plus one state per nested table entered) next to a
 * delegated table data retriever, and rebuilds the data-source expression from that stack whenever
 * the view changes. Entering, leaving, sorting and filtering never change this object: each one
 * copies the stack, changes the copy, rebuilds the expression with the nested table data provider,
 * and returns a new retriever built around the copy. The disposable parent is carried along so
 * that each new retriever gets the same parent.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.NestedTable
import com.intellij.database.datagrid.NestedTablesDataGridModel
import com.intellij.database.datagrid.nested.NestedTablesAware
import com.intellij.database.datagrid.nested.NestedTablesAware.NonEmptyStack
import com.intellij.openapi.Disposable
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import com.intellij.scientific.tables.api.FilterExpression
import com.intellij.scientific.tables.api.NestedTableDataProvider

import javax.swing.RowSorter

class NestedTableDataRetrieverFromDataSource(
  dataId: DataId,
  dataManager: DSTableDataManager,
  currentExpression: String,
  private val nestedTableDataProvider: NestedTableDataProvider,
  tableCommandExecutor: DSTableCommandExecutor?,
  dataFrameInfo: DSDataFrameInfo,
  panelInfo: DisposableDSPanelInfo,
  loadFullTable: Boolean,
  override val initialTableExpression: String = currentExpression,
  private var disposableParent: Disposable? = null,
  override val sortKeys: List<RowSorter.SortKey> = emptyList(),
  override val filters: FilterExpression? = null,
) : DSTableDataRetrieverFromDataSource by DSTableDataRetrieverFromDataSourceImpl(
  dataId,
  dataManager,
  currentExpression,
  nestedTableDataProvider,
  tableCommandExecutor,
  dataFrameInfo,
  panelInfo,
  loadFullTable,
  initialTableExpression,
  disposableParent,
  sortKeys, filters
), NestedTablesAware<NestedTableDataRetrieverFromDataSource> {

  /**
   * The base state uses the initial expression; every state above it is pushed by enterNestedTable
   * and carries the cell coordinate.
   */
  private var tableDataRetrieversStack: NestedTablesAware.NonEmptyStack<ViewerState> = NestedTablesAware.NonEmptyStack(
    ViewerState(initialTableExpression, dataFrameInfo))

  /**
   * Property initializers run before this body, so the assignment below replaces the one-element
   * stack the primary constructor just built. The parent is passed on as null and attached
   * afterwards through registerDisposable, which also stores it in the field.
   */
  private constructor(
    dataId: DataId,
    dataManager: DSTableDataManager,
    currentExpression: String,
    nestedTableDataProvider: NestedTableDataProvider,
    tableCommandExecutor: DSTableCommandExecutor?,
    dataFrameInfo: DSDataFrameInfo,
    panelInfo: DisposableDSPanelInfo,
    loadFullTable: Boolean,
    initialTableExpression: String = currentExpression,
    disposableParent: Disposable? = null,
    tableDataRetrieversStack: NestedTablesAware.NonEmptyStack<ViewerState>,
    sortKeys: List<RowSorter.SortKey>,
    filters: FilterExpression?
  ) : this(dataId, dataManager, currentExpression, nestedTableDataProvider, tableCommandExecutor, dataFrameInfo, panelInfo,
           loadFullTable, initialTableExpression, null, sortKeys, filters) {
    this.tableDataRetrieversStack = tableDataRetrieversStack
    if (disposableParent != null) {
      registerDisposable(disposableParent)
    }
  }

  override fun enterNestedTable(
    coordinate: NestedTablesDataGridModel.NestedTableCellCoordinate,
    nestedTable: NestedTable,
  ): NestedTableDataRetrieverFromDataSource {
    // Copying keeps this retriever's own stack unchanged, so it still shows the outer table.
    val tableDataRetrieversStack = tableDataRetrieversStack.copy()
    // The expression is built from the whole stack before the push, so it includes the sorting of
    // every outer level.
    val expression = nestedTableDataProvider.getNestedTableCommand(tableDataRetrieversStack.constructExpression(),
                                                                   listOf(coordinate)
    )
    tableDataRetrieversStack.push(ViewerState(expression, nestedTable.extractDataFrameInfo(), coordinate = coordinate))
    return NestedTableDataRetrieverFromDataSource(
      dataId = dataId,
      dataManager = dataManager,
      currentExpression = expression,
      nestedTableDataProvider = nestedTableDataProvider,
      tableCommandExecutor = tableCommandExecutor,
      panelInfo = panelInfo,
      dataFrameInfo = nestedTable.extractDataFrameInfo(),
      loadFullTable = isDynamicTable,
      initialTableExpression = expression,
      disposableParent = disposableParent,
      tableDataRetrieversStack = tableDataRetrieversStack,
      sortKeys = sortKeys,
      filters = filters
    )
  }

  /**
   * Rebuilds the stack with the first state as its base, then pushes the other states in the order
   * allExceptFirst yields them.
   */
  private fun NonEmptyStack<ViewerState>.copy(): NonEmptyStack<ViewerState> {
    val copied = NonEmptyStack(this.first())
    allExceptFirst().forEach {
      copied.push(it)
    }
    return copied
  }

  /**
   * Only the base state's initExpression is used; the states above it add only their coordinate
   * and sort keys. Example: a base with expression E and keys K0, plus one nested state at cell C
   * with keys K1, gives sort(nested(sort(E, K0), [C]), K1).
   */
  private fun NonEmptyStack<ViewerState>.constructExpression(): String {
    val initExpression = this.first().initExpression
    var expression = nestedTableDataProvider.getSortingCommand(initExpression, this.first().keys ?: emptyList(),
                                                               first().getColumnNames(), first().indexColumnWidth)
    allExceptFirst().forEach {
      // Every non-base state has a coordinate because enterNestedTable always sets one, so the !!
      // holds for stacks built by this class.
      val nestedTableCommand = nestedTableDataProvider.getNestedTableCommand(expression, listOf(it.coordinate!!))
      expression = nestedTableDataProvider.getSortingCommand(nestedTableCommand, it.keys ?: emptyList(), it.getColumnNames(),
                                                             it.indexColumnWidth)
    }
    return expression
  }

  /**
   * At the top level, steps is ignored and this same instance is returned.
   */
  override fun exitNestedTable(steps: Int): NestedTableDataRetrieverFromDataSource {
    return if (isTopLevel()) {
      this
    }
    else {
      val tableDataRetrieversStack = tableDataRetrieversStack.copy()
      // The new retriever takes its dataFrameInfo from the state that pop returns, and its
      // expression from the states still on the stack.
      val viewerState = tableDataRetrieversStack.pop(steps)
      val newExpression = tableDataRetrieversStack.constructExpression()
      NestedTableDataRetrieverFromDataSource(
        dataId,
        dataManager,
        newExpression,
        nestedTableDataProvider,
        tableCommandExecutor,
        viewerState.dataFrameInfo,
        panelInfo,
        isDynamicTable,
        newExpression,
        disposableParent,
        tableDataRetrieversStack,
        sortKeys, filters
      )
    }
  }

  /**
   * The stack can never be empty, so a size of 1 means only the base table is shown.
   */
  private fun isTopLevel() = tableDataRetrieversStack.size == 1

  /**
   * The public constructor starts a fresh one-state stack, so the current nested expression
   * becomes the new base and its sort keys and filters start empty.
   */
  fun asTopLevelTableDataRetrieverFromDataSource(): NestedTableDataRetrieverFromDataSource {
    return NestedTableDataRetrieverFromDataSource(dataId,
                                                  dataManager,
                                                  currentTableExpression,
                                                  nestedTableDataProvider,
                                                  tableCommandExecutor,
                                                  dataFrameInfo,
                                                  panelInfo,
                                                  isDynamicTable,
                                                  disposableParent = disposableParent)
               .also { disposableParent?.let { disposable -> it.registerDisposable(disposable) } }
  }

  /**
   * Runs the interface's registerDisposable, then stores the parent so that retrievers made later
   * from this one inherit it.
   */
  override fun registerDisposable(parent: Disposable) {
    super<DSTableDataRetrieverFromDataSource>.registerDisposable(parent)
    disposableParent = parent
  }

  /**
   * Only the top state gets the new sort keys; the filters are just handed to the new retriever.
   */
  override fun sortAndFilterBy(sortKeys: List<RowSorter.SortKey>, filters: FilterExpression?): NestedTableDataRetrieverFromDataSource {
    val tableDataRetrieversStack = tableDataRetrieversStack.copy()
    val currentState = tableDataRetrieversStack.last()
    // ViewerState(currentState, sortKeys) builds a replacement for the top state from the current
    // one and the new keys; the outer levels keep their own keys.
    tableDataRetrieversStack.replaceLast(ViewerState(currentState, sortKeys))
    val newExpression = tableDataRetrieversStack.constructExpression()
    return NestedTableDataRetrieverFromDataSource(
      dataId,
      dataManager,
      newExpression,
      nestedTableDataProvider,
      tableCommandExecutor,
      currentState.dataFrameInfo,
      panelInfo,
      isDynamicTable,
      newExpression,
      disposableParent,
      tableDataRetrieversStack,
      sortKeys, filters
    )

  }


  /**
   * Reads column names and type names by index from 0 until columnsNum, so 3 columns read indices
   * 0, 1 and 2. The cast of columnsHierarchy throws if it holds a non-null value of another type.
   */
  private fun NestedTable.extractDataFrameInfo(): DSDataFrameInfo {
    return DSDataFrameInfo(totalRowsNum,
                           0,
                           (0 until columnsNum).map { getColumnName(it) },
                           (0 until columnsNum).map { getColumnTypeName(it) },
                           DSTableBundle.message("ds.table.dimensions.info", totalRowsNum, columnsNum),
                           DSTableDataType.KOTLIN_DATAFRAME,
                           columnsHierarchy as ColumnTreeNode?
    )
  }

  /**
   * Returns a plain retriever whose current and initial expression are both the current one, with
   * no stack and so no nested navigation.
   */
  fun asSimpleTableDataExtractor(): DSTableDataRetrieverFromDataSourceImpl {
    return DSTableDataRetrieverFromDataSourceImpl(
      dataId,
      dataManager,
      currentTableExpression,
      nestedTableDataProvider,
      tableCommandExecutor,
      dataFrameInfo,
      panelInfo,
      isDynamicTable,
      currentTableExpression,
      disposableParent,
      sortKeys,
      filters
    )
  }

  /**
   * Always the base expression, whatever nesting depth is being shown.
   */
  val topLevelInitExpression: String
    get() = tableDataRetrieversStack.first().initExpression
}
