package com.zenledor

/**
 * The "data_type" label of each processed entry the API returns: the same wire names as the raw
 * data's types.
 */
internal typealias SpikeProcessedDataType = SpikeRawDataType
