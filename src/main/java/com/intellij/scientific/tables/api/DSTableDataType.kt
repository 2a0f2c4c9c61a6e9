/*
 * Lists the kinds of table-like values a table can hold, each paired with a type name, a library
 * name and a documentation link. The enum is marked @Serializable for kotlinx.serialization, which
 * encodes enum entries by their names by default. The companion set
 * IS_STATISTICS_HEADERS_SUPPORTED marks which kinds allow statistics headers. Other code keys
 * behavior on these entries; for example, the retriever's default isFiltersSupported excludes
 * KOTLIN_DATAFRAME, EXTERNAL and SPARSE_TENSOR.
 */
package com.intellij.scientific.tables.api

import kotlinx.serialization.Serializable

/**
 * Suppresses spell-check warnings on the library and type names written in the entries.
 */
@Suppress("SpellCheckingInspection")
@Serializable
enum class DSTableDataType (val typeDataWithDocumentation: DSTableTypeDataWithDocumentation) {
    /**
     * Type names repeat across entries: DataFrame is used for pandas, Polars, PySpark and Kotlin
     * DataFrame, and Series for pandas and Polars. So typeName alone does not identify a kind; the
     * enum constant does.
     */
    PANDAS_DATA_FRAME(DSTableTypeDataWithDocumentation(
        typeName = "DataFrame",
        libraryName = "pandas",
        typeDocumentationUrl = "https://pandas.pydata.org/docs/reference/api/pandas.DataFrame.html")
    ),
    PANDAS_SERIES(DSTableTypeDataWithDocumentation(
        typeName = "Series",
        libraryName = "pandas",
        typeDocumentationUrl = "https://pandas.pydata.org/docs/reference/api/pandas.Series.html")
    ),
    NUMPY_ARRAY(DSTableTypeDataWithDocumentation(
        typeName = "ndarray",
        libraryName = "NumPy",
        typeDocumentationUrl = "https://numpy.org/doc/stable/reference/generated/numpy.ndarray.html")
    ),
    NUMPY_RECARRAY(DSTableTypeDataWithDocumentation(
        typeName = "recarray",
        libraryName = "NumPy",
        typeDocumentationUrl = "https://numpy.org/doc/stable/reference/generated/numpy.recarray.html")
    ),
    /**
     * EAGER_TENSOR, RESOURCE_VARIABLE and SPARSE_TENSOR share one library name and differ only in
     * type name and link.
     */
    EAGER_TENSOR(DSTableTypeDataWithDocumentation(
        typeName = "EagerTensor",
        libraryName = "TensorFlow",
        typeDocumentationUrl = "https://www.tensorflow.org/api_docs/python/tf/Tensor")
    ),
    RESOURCE_VARIABLE(DSTableTypeDataWithDocumentation(
        typeName = "ResourceVariable",
        libraryName = "TensorFlow",
        typeDocumentationUrl = "https://www.tensorflow.org/api_docs/python/tf/Variable")
    ),
    /**
     * One of the three kinds for which the retriever's default isFiltersSupported returns false.
     */
    SPARSE_TENSOR(DSTableTypeDataWithDocumentation(
        typeName = "SparseTensor",
        libraryName = "TensorFlow",
        typeDocumentationUrl = "https://www.tensorflow.org/api_docs/python/tf/sparse/SparseTensor")
    ),
    TORCH_TENSOR(DSTableTypeDataWithDocumentation(
        typeName = "Tensor",
        libraryName = "PyTorch",
        typeDocumentationUrl = "https://pytorch.org/docs/stable/tensors.html")
    ),
    POLARS_DATA_FRAME(DSTableTypeDataWithDocumentation(
        typeName = "DataFrame",
        libraryName = "Polars",
        typeDocumentationUrl = "https://pola-rs.github.io/polars/py-polars/html/reference/dataframe/index.html")
    ),
    POLARS_SERIES(DSTableTypeDataWithDocumentation(
        typeName = "Series",
        libraryName = "Polars",
        typeDocumentationUrl = "https://pola-rs.github.io/polars/py-polars/html/reference/series/index.html")
    ),
    PYSPARK_TABLE(DSTableTypeDataWithDocumentation(
        typeName = "DataFrame",
        libraryName = "PySpark",
        typeDocumentationUrl = "https://spark.apache.org/docs/3.1.1/api/python/reference/api/pyspark.sql.DataFrame.html")
    ),
    HF_DATASET(DSTableTypeDataWithDocumentation(
        typeName = "Dataset",
        libraryName = "HuggingFace",
        typeDocumentationUrl = "https://huggingface.co/docs/datasets/index")
    ),
    /**
     * Also excluded from filtering by the retriever's default isFiltersSupported.
     */
    KOTLIN_DATAFRAME(DSTableTypeDataWithDocumentation(
        typeName = "DataFrame",
        libraryName = "Kotlin DataFrame",
        typeDocumentationUrl = "https://kotlin.github.io/dataframe/overview.html")
    ),
    /**
     * GENERIC_TABLE, EXTERNAL and NOT_ANY carry only empty strings, so any display of their type,
     * library or documentation data must cope with blanks.
     */
    GENERIC_TABLE(
        typeDataWithDocumentation = DSTableTypeDataWithDocumentation("", "", "")
    ),
    EXTERNAL(
        typeDataWithDocumentation = DSTableTypeDataWithDocumentation("", "", "")
    ),
    NOT_ANY(
        typeDataWithDocumentation = DSTableTypeDataWithDocumentation("", "", "")
    );

    companion object{
        /**
         * Holds only the pandas and Polars DataFrame and Series kinds; NumPy, tensor, PySpark,
         * dataset and the remaining kinds are not in it.
         */
        val IS_STATISTICS_HEADERS_SUPPORTED = setOf(PANDAS_DATA_FRAME, PANDAS_SERIES, POLARS_DATA_FRAME, POLARS_SERIES)
    }
}
