package com.dalrenex.triofox;

/**
 * Reasons a server operation can fail; each constant's comment gives the condition that produces
 * it.
 */
public enum FAILED_REASON {
   /**
    * TOKEN_NULL covers a missing token; INVALID_TOKEN and INVALID_TOKEN_EXPIRED cover a token that
    * was sent but rejected.
    */
   TOKEN_NULL,             /**< Operation result, fails when invalid token". */
   INFO_NULL,              /**< Operation result, fails when user information cannot be retrieved". */
   USERID_NULL,            /**< Operation result, fails when userId is null". */
   DIR_ALREADY_EXIST,      /**< Operation result, fails when the directory has already existed". When try to create new directory, same named directory appears and cause the failure of the operation*/
   SAME_NAME_FILE_EXIST,   /**< Operation result, fails when same-named file exists in certain directory". */
   FOLDER_NOT_EMPTY,       /**< Operation result, fails when delete a non-empty folder". */
   STORAGE_ACCT_ALREADY_EXIST,   /**< Operation result,  fails when try to add a registered storage account again". */
   STORAGE_ACCT_NEW_FAILED,      /**< Operation result, fails when failed to create a new storage account". */
   STORAGE_ACCT_NO_ACCT,         /**< Operation result, fails when required user storage account does't exist". */
   AUTH_FAILED,                  /**< Operation result, fails when your authentication fails". */
   SHARE_ALREADY_EXIST,          /**< Operation result, fails when share has been existed" message. */
   SHARE_DOESNT_EXIST,           /**< Operation result, fails when the shared path doesn't exist". */
   NOT_SAME_DOMAIN,              /**< Operation result, fails when the operation is not in the same domain of current operation". */
   /**
    * ACCESS_DENIED is the general case; the READ and WRITE variants say which kind of access was
    * refused.
    */
   ACCESS_DENIED,                /**< Operation result, fails when access denied the specified path in the request". */
   ACCESS_DENIED_READ,           /**< Operation result, fails when access denied the specified path in the request for read". */
   ACCESS_DENIED_WRITE,          /**< Operation result, fails when access denied the specified path in the request for write". */
   NOT_FOUND,                    /**< Operation result, fails when some requested information doesn't exist". */
   PUT_NAMEDVALUE_FAILED,        /**< Operation result, fails when put nameValue failed". */
   /**
    * FIRSTNAME_REQUIRED through ENDPOINT_NULL all arise only while creating a new user.
    */
   FIRSTNAME_REQUIRED,           /**< Operation result, fails when creating new user, but first name is not provided". */
   LASTNAME_REQUIRED,            /**< Operation result, fails when creating new user, but last name is not provided". */
   EMAIL_REQUIRED,               /**< Operation result, fails when creating new user, but Email is not provided". */
   PASSWORD_REQUIRED,            /**< Operation result, fails when creating new user, but password is not provided". */
   STORAGE_NULL,                 /**< Operation result, fails when creating new user, but storage is not provided". */
   DOMAIN_NULL,                  /**< Operation result, fails when creating new user, but domain is not provided". */
   ENDPOINT_NULL,                /**< Operation result, fails when creating new user, but endpoint is not provided". */
   PATTERN_TOO_GENERIC,          /**< Operation result, fails when pattern provided is too generic for the search". */
   NAME_ALREADY_EXIST,           /**< Operation result, fails when new name is already existed". */
   INVALID_TOKEN,                /**< Operation result, fails when provided token is no longer valid". */
   INVALID_TOKEN_EXPIRED,        /**< Operation result, fails when provided token is expired". */
   REACH_USER_PLAN_FULLCOUNT,     /**< Operation result, fails when reach the full users' count of user's plan". */
   USER_PLAN_NOT_FOUND,          /**< Operation result. fails when User Plan is not found". */
   TOO_MANY_FILES,               /**< Operation result, fails when too many files are involved". */
   /**
    * The CANT_ constants mark folders the server protects from delete, rename or share, rather
    * than a request that failed for lack of data.
    */
   CANT_DELETE_PUBLIC_FOLDER,    /**< You can NOT delete the public folder". */
   CANT_RENAME_PUBLIC_FOLDER,    /**< You can NOT rename the public folder". */
   PAYMENT_PROFILE_NOT_ACTIVE,   /**< Operation result, fails when payment profile is not up to date or active". */
   EMAIL_ALREADY_EXIST,          /**< Operation result, fails when new email is already existed". */
   CANT_DELETE_SYSTEM_FOLDER,    /**< You can NOT delete system folders". */
   CANT_RENAME_SPECIAL_FOLDER,   /**< You can NOT rename the special folder". */
   /**
    * Catch-all when no more specific reason applies.
    */
   UNKNOWN_REASON,               /**< Operation result, fails when unknown reason is encountered". */
   DESTINATION_NOT_AVAIL,        /**< Operation result, fails when destination is not available". */
   NEED_PROXY_FOR_ME,            /**< Operation result, fails when me storage is not available in cloud". */
   INVALID_PATH,                 /**< Operation result, fails when invalid path is provided". */
   MISSING_ACCESS_POINT,         /**< Operation result, fails when missing access point in request". */
   CANT_DELETE_SPECIAL_SYS_FOLDER,     /**< You can NOT delete the special system folders"*/
   CANT_SHARE_TO_YOURSELF,             /**< You can NOT share the folder to yourself"*/
   CANT_ACCESS_SHARE_FOLDER_WITHOUT_AUTHENTICATION,  /**< You can NOT access the share folder without authentication"*/
   GUEST_USER_WRITE_ACCESS_DENIED,     /**< Guest user has no write access to this folder"*/
   /**
    * Has no comment of its own; the name marks a placeholder directory that is read only.
    */
   PLACE_HOLDER_DIR_READ_ONLY
}
;
