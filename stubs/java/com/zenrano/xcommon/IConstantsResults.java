// Stand-in for the common library's result codes, which are not available here.
package com.zenrano.xcommon;

public interface IConstantsResults {
	short RESULT_NOT_EXECUTED = 0;
	short RESULT_SUCCESS = 1;
	short RESULT_FAILURE = 2;
	short RESULT_INDEFINITE = 3;
}
